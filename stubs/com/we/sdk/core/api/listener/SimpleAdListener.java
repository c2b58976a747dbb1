/*
 * Stand-in for SimpleAdListener of the "we" ad SDK (com.we.sdk), which no package registry serves:
 * an AdListener whose callbacks do nothing, so a host overrides only the ones it needs.
 */
package com.we.sdk.core.api.listener;

public class SimpleAdListener implements AdListener {
    @Override
    public void onAdLoaded() {
    }

    @Override
    public void onAdShown() {
    }

    @Override
    public void onAdClicked() {
    }

    @Override
    public void onAdClosed() {
    }

    @Override
    public void onAdFailedToLoad(AdError error) {
    }
}
