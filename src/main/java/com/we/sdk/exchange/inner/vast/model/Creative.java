package com.we.sdk.exchange.inner.vast.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Model for a VAST Creative element: its Linear entries.
 */
public class Creative {

    /**
     * Gson expects a JSON array here. A missing key leaves it null.
     */
    @SerializedName("Linear")
    private List<Linear> Linear;

    public List<Linear> getLinear() {
        return Linear;
    }
}
