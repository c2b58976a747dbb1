/*
 * Stand-in for the listener of the "we" ad exchange (com.we.sdk.exchange), which no package
 * registry serves.
 */
package com.we.sdk.exchange;

public interface ExchangeAdListener {
    void onAdLoaded();

    void onAdShown();

    void onAdClicked();

    void onAdClosed();

    void onAdFailedToLoad(ExchangeAdError error);
}
