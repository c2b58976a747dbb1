/*
 * Stand-in for the ad listener of the "we" ad SDK (com.we.sdk), which no package registry serves:
 * the callbacks an ad (or a mediation adapter such as DspBanner) reports to its host.
 */
package com.we.sdk.core.api.listener;

public interface AdListener {
    void onAdLoaded();

    void onAdShown();

    void onAdClicked();

    void onAdClosed();

    void onAdFailedToLoad(AdError error);
}
