package com.we.sdk.exchange.inner.vast.model;

import com.google.gson.annotations.SerializedName;

/**
 * Model for a VAST InLine element, holding the Creatives block.
 */
public class InLine {

    /**
     * Filled from the "Creatives" key; when that key is absent it stays null.
     */
    @SerializedName("Creatives")
    private Creatives Creatives;

    public Creatives getCreatives() {
        return Creatives;
    }
}
