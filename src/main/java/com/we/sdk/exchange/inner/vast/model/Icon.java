/*
 * Gson-mapped model of a VAST icon, holding its click data as an IconClicks object and the strings
 * under the IconViewTracking key.
 */
package com.we.sdk.exchange.inner.vast.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Icon {

    private IconClicks IconClicks;
    @SerializedName("IconViewTracking")
    private List<String> IconViewTracking;

    public IconClicks getIconClicks() {
        return IconClicks;
    }

    public void setIconClicks(com.we.sdk.exchange.inner.vast.model.IconClicks iconClicks) {
        IconClicks = iconClicks;
    }

    public List<String> getIconViewTracking() {
        return IconViewTracking;
    }

    public void setIconViewTracking(List<String> iconViewTracking) {
        IconViewTracking = iconViewTracking;
    }
}
