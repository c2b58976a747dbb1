/*
 * Stand-in for a mediation line item of the "we" ad SDK (com.we.sdk), which no package registry
 * serves: one network's placement with its banner size, eCPM and the network's own settings.
 */
package com.we.sdk.core.api.model;

import java.util.Map;

public interface ILineItem {
    BannerAdSize getBannerAdSize();

    double getEcpm();

    /** The network's settings for this placement (for Toutiao: "app_id" and "code_id"). */
    Map<String, String> getServerExtras();
}
