/*
 * Stand-in for the banner view of the "we" ad exchange (com.we.sdk.exchange), which no package
 * registry serves. It never fills: a request without a size is an invalid request, any other
 * request reports no fill (naming the size asked for) to the listener at once; the view stays empty.
 */
package com.we.sdk.exchange;

import android.content.Context;
import android.widget.FrameLayout;

public class ExchangeBannerAd extends FrameLayout {

    private AdSize adSize;
    private double bidFloor;
    private ExchangeAdListener listener;
    private boolean destroyed;

    public ExchangeBannerAd(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    /** The lowest price the request accepts (eCPM). */
    public void setBidFloor(double bidFloor) {
        this.bidFloor = bidFloor;
    }

    public void setListener(ExchangeAdListener listener) {
        this.listener = listener;
    }

    public void request() {
        if (destroyed || listener == null) {
            return;
        }
        if (adSize == null) {
            listener.onAdFailedToLoad(new ExchangeAdError(ExchangeAdError.ERROR_INVALID_REQUEST,
                    "no ad size"));
            return;
        }
        listener.onAdFailedToLoad(new ExchangeAdError(ExchangeAdError.ERROR_NO_FILL,
                "no " + adSize + " ad above bid floor " + bidFloor));
    }

    /** After destroy the banner requests nothing more and reports nothing. */
    public void destroy() {
        destroyed = true;
        listener = null;
        removeAllViews();
    }
}
