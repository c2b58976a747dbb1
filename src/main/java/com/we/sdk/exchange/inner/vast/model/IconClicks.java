/*
 * Gson-mapped model of an icon's click data: one click-through string and the list of strings
 * under the IconClickTracking key.
 */
package com.we.sdk.exchange.inner.vast.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class IconClicks {

    private String IconClickThrough;
    @SerializedName("IconClickTracking")
    private List<String> IconClickTracking;

    public String getIconClickThrough() {
        return IconClickThrough;
    }

    public void setIconClickThrough(String iconClickThrough) {
        IconClickThrough = iconClickThrough;
    }

    public List<String> getIconClickTracking() {
        return IconClickTracking;
    }

    public void setIconClickTracking(List<String> iconClickTracking) {
        IconClickTracking = iconClickTracking;
    }
}
