package com.we.sdk.exchange.inner.vast.model;

import com.google.gson.annotations.SerializedName;

/**
 * Model for a VAST Ad element; only its InLine block is read.
 */
public class Ad {

    /**
     * Gson fills this from the "InLine" key; an Ad without one leaves it null.
     */
    @SerializedName("InLine")
    private InLine InLine;

    public InLine getInLine() {
        return InLine;
    }
}
