/*
 * Stand-in for TTAdNative of the Toutiao (Pangle) ad SDK (com.bytedance.sdk.openadsdk), which no
 * package registry serves: loads ads for an AdSlot.
 */
package com.bytedance.sdk.openadsdk;

public interface TTAdNative {

    void loadBannerAd(AdSlot adSlot, BannerAdListener listener);

    interface BannerAdListener {
        void onError(int code, String message);

        void onBannerAdLoad(TTBannerAd ad);
    }
}
