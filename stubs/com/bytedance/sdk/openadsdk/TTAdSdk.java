/*
 * Stand-in for the entry point of the Toutiao (Pangle) ad SDK (com.bytedance.sdk.openadsdk), which
 * no package registry serves. It never fills: see TTAdManager.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdSdk {

    /** Error codes reported to TTAdNative.BannerAdListener.onError. */
    public static final int ERROR_NO_AD = 1;
    public static final int ERROR_INVALID_REQUEST = 2;

    private static String appId;
    private static final TTAdManager MANAGER = new TTAdManager();

    /** Starts the SDK for the app id; the first non-empty id is kept. */
    public static synchronized void init(Context context, String id) {
        if (appId == null && id != null && !id.isEmpty()) {
            appId = id;
        }
    }

    static synchronized boolean isInitialized() {
        return appId != null;
    }

    public static TTAdManager getAdManager() {
        return MANAGER;
    }
}
