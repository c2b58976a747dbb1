package com.lorleria.phone;

import android.app.Application;
import android.content.Context;

import com.liulishuo.filedownloader.FileDownloader;
import com.lorleria.phone.analytics.AnalyticsManager;
import com.lorleria.phone.callui.CallStateManager;
import com.lorleria.phone.callui.UiConfigManager;

/**
 * The application. Its instance is the process-wide context that receivers, the dao and the
 * call listener use.
 */
public class App extends Application {
    /**
     * Set only in onCreate, so both getters return null for anything that runs before the
     * application is created.
     */
    private static App instance;

    public static Context getContext() {
        return instance;
    }

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first: ThemeDao and the call listener read the context as soon as they are loaded.
        instance = this;
        FileDownloader.setup(this);
        // Runs before CallStateManager.init below, so its config is loaded before any call-state
        // event is handled.
        UiConfigManager.getInstance(this).load();
        // Creates the call record and registers the shared call-state listener.
        CallStateManager.getInstance().init(this);
        AnalyticsManager.getInstance(this).trackLaunch();
    }
}
