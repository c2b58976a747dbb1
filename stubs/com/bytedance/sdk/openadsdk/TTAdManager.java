/*
 * Stand-in for TTAdManager of the Toutiao (Pangle) ad SDK (com.bytedance.sdk.openadsdk), which no
 * package registry serves. Its TTAdNative never fills: a banner load without an initialised SDK
 * or without a code id is an invalid request, any other reports no ad (naming the accepted image
 * size), through the listener's onError at once.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.text.TextUtils;

public class TTAdManager {

    TTAdManager() {
    }

    public TTAdNative createAdNative(Context context) {
        return new TTAdNative() {
            @Override
            public void loadBannerAd(AdSlot adSlot, BannerAdListener listener) {
                if (listener == null) {
                    return;
                }
                if (!TTAdSdk.isInitialized() || adSlot == null
                        || TextUtils.isEmpty(adSlot.getCodeId())) {
                    listener.onError(TTAdSdk.ERROR_INVALID_REQUEST, "sdk not initialised or no code id");
                    return;
                }
                listener.onError(TTAdSdk.ERROR_NO_AD, "no ad for " + adSlot.getImgAcceptedWidth() + "x"
                        + adSlot.getImgAcceptedHeight() + " px");
            }
        };
    }
}
