/*
 * A singleton FileDownloader listener that passes download events on to the registered
 * DownloadListeners. Start, progress, pause and completion callbacks are each forwarded to every
 * listener in registration order. addListener skips a listener already present and removeListener
 * skips one that is absent, with both compared by equals. Registration can change while an event
 * is being dispatched, because the list is copy-on-write.
 */
package com.lorleria.phone.contact;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DownloadDispatcher extends FileDownloadListener {

    /**
     * Each dispatch iterates a snapshot, so a listener may remove itself (or add one) during
     * dispatch and the others still hear the event.
     */
    private List<DownloadListener> listeners = new CopyOnWriteArrayList<>();

    private DownloadDispatcher() {
    }

    /**
     * The holder class is loaded on the first getInstance call, so the instance is created lazily
     * and once, under the JVM's class-initialisation locking.
     */
    private static class DispatcherHolder {
        private static final DownloadDispatcher INSTANCE = new DownloadDispatcher();
    }

    public static DownloadDispatcher getInstance() {
        return DispatcherHolder.INSTANCE;
    }

    public interface DownloadListener {
        void onTaskBegin(BaseDownloadTask task);

        void onTaskProgress(BaseDownloadTask task, int sofarBytes, int totalBytes);

        void onTaskCompleted(BaseDownloadTask task);

        void onTaskPaused(BaseDownloadTask task, int sofarBytes, int totalBytes);
    }

    @Override
    protected void started(BaseDownloadTask task) {
        if (listeners == null || listeners.isEmpty()) {
            return;
        }
        for (DownloadListener listener : listeners) {
            listener.onTaskBegin(task);
        }
    }

    @Override
    protected void completed(BaseDownloadTask task) {
        if (listeners == null || listeners.isEmpty()) {
            return;
        }
        for (DownloadListener listener : listeners) {
            listener.onTaskCompleted(task);
        }
    }

    @Override
    protected void error(BaseDownloadTask task, Throwable ex) {

    }

    @Override
    protected void pending(BaseDownloadTask task, int sofarBytes, int totalBytes) {

    }

    @Override
    protected void progress(BaseDownloadTask task, int sofarBytes, int totalBytes) {
        if (listeners == null || listeners.isEmpty()) {
            return;
        }
        for (DownloadListener listener : listeners) {
            // sofarBytes and totalBytes pass through unchanged. They are ints, so sizes above
            // Integer.MAX_VALUE bytes cannot be represented here.
            listener.onTaskProgress(task, sofarBytes, totalBytes);
        }
    }

    @Override
    protected void paused(BaseDownloadTask task, int sofarBytes, int totalBytes) {
        if (listeners == null || listeners.isEmpty()) {
            return;
        }
        for (DownloadListener listener : listeners) {
            listener.onTaskPaused(task, sofarBytes, totalBytes);
        }
    }

    @Override
    protected void warn(BaseDownloadTask task) {

    }

    /**
     * Because contains uses equals, a listener equal to one already registered is not added a
     * second time.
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
