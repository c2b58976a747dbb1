/*
 * Stand-in for WeAdLoader of the "we" ad SDK (com.we.sdk), which no package registry serves.
 * It never fills: every load reports a no-fill failure to the listener at once, so there is never
 * an ad to show or to destroy.
 */
package com.we.sdk.core.api;

import android.content.Context;
import android.view.ViewGroup;

import com.we.sdk.core.api.ad.nativead.layout.NativeAdLayout;
import com.we.sdk.core.api.listener.AdError;
import com.we.sdk.core.api.listener.AdListener;

public class WeAdLoader {

    public static void loadNativeAd(Context context, String placementId, NativeAdLayout layout,
                                    AdListener listener) {
        if (listener != null) {
            listener.onAdFailedToLoad(AdError.NO_FILL());
        }
    }

    /** Shows the loaded ad of the placement in the container; false: none is loaded (always here). */
    public static boolean showNativeAd(String placementId, ViewGroup container) {
        return false;
    }

    /** Frees the placement's loaded ad; none is ever held here, so there is nothing to free. */
    public static void destroyAd(String placementId) {
    }
}
