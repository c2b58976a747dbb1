/*
 * Stand-in for TTBannerAd of the Toutiao (Pangle) ad SDK (com.bytedance.sdk.openadsdk), which no
 * package registry serves: a loaded banner (never delivered by the stand-in, which never fills).
 */
package com.bytedance.sdk.openadsdk;

import android.view.View;

public interface TTBannerAd {

    View getBannerView();

    void setSlideIntervalTime(int intervalMs);

    void setBannerInteractionListener(AdInteractionListener listener);

    interface AdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);
    }
}
