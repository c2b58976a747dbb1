/*
 * Stand-in for the banner adapter base class of the "we" ad SDK (com.we.sdk), which no package
 * registry serves. The mediation host sets its listener, calls loadAd and takes getAdView; the
 * adapter reports to getAdListener().
 */
package com.we.sdk.core.custom;

import android.content.Context;
import android.view.View;

import com.we.sdk.core.api.listener.AdListener;
import com.we.sdk.core.api.listener.SimpleAdListener;
import com.we.sdk.core.api.model.ILineItem;

public abstract class CustomBanner {

    private AdListener adListener;

    /** The adapter reads what it needs from the line item itself. */
    public CustomBanner(Context context, ILineItem lineItem) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** The host's listener; one that ignores everything while none is set. */
    protected AdListener getAdListener() {
        if (adListener == null) {
            adListener = new SimpleAdListener();
        }
        return adListener;
    }

    protected abstract void loadAd();

    public abstract View getAdView();

    protected abstract void destroy();
}
