package com.lorleria.phone.contact;

import com.liulishuo.filedownloader.a_2;
import com.liulishuo.filedownloader.i;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton that fans out download callbacks to registered listeners. Error, warn and other
 * callbacks are deliberately dropped.
 */
public class DownloadDispatcher extends i {

    /**
     * Plain ArrayList with no synchronization, so add, remove and dispatch must run on one thread.
     * Removing a listener during dispatch throws ConcurrentModificationException.
     */
    private List<DownloadListener> listeners = new ArrayList<>();

    private DownloadDispatcher() {
    }

    /**
     * The holder idiom defers creation until first use, with thread-safe initialization guaranteed
     * by class loading.
     */
    private static class DispatcherHolder {
        private static final DownloadDispatcher INSTANCE = new DownloadDispatcher();
    }

    public static DownloadDispatcher getInstance() {
        return DispatcherHolder.INSTANCE;
    }

    public interface DownloadListener {
        void onTaskBegin(a_2 task);

        void onTaskProgress(a_2 task, int sofarBytes, int totalBytes);

        void onTaskCompleted(a_2 task);

        void onTaskPaused(a_2 task, int sofarBytes, int totalBytes);
    }

    @Override
    protected void a(a_2 task) {
        if (listeners == null || listeners.isEmpty()) {
            return;
        }
        for (DownloadListener listener : listeners) {
            listener.onTaskBegin(task);
        }
    }

    @Override
    protected void c(a_2 task) {
        if (listeners == null || listeners.isEmpty()) {
            return;
        }
        for (DownloadListener listener : listeners) {
            listener.onTaskCompleted(task);
        }
    }

    @Override
    protected void a(a_2 task, Throwable ex) {

    }

    @Override
    protected void c(a_2 task, int sofarBytes, int totalBytes) {

    }

    @Override
    protected void a(a_2 task, int sofarBytes, int totalBytes) {
        if (listeners == null || listeners.isEmpty()) {
            return;
        }
        for (DownloadListener listener : listeners) {
            listener.onTaskProgress(task, sofarBytes, totalBytes);
        }
    }

    @Override
    protected void b(a_2 task, int sofarBytes, int totalBytes) {
        if (listeners == null || listeners.isEmpty()) {
            return;
        }
        for (DownloadListener listener : listeners) {
            listener.onTaskPaused(task, sofarBytes, totalBytes);
        }
    }

    @Override
    protected void d(a_2 task) {

    }

    /**
     * Duplicates are ignored, so each listener is called at most once per event.
     */
    public void addListener(DownloadListener listener) {
        if (listeners == null || listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
    }

    public void removeListener(DownloadListener listener) {
        if (listeners == null || !listeners.contains(listener)) {
            return;
        }
        listeners.remove(listener);
    }
}
