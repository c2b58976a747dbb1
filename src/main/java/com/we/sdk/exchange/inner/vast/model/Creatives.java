package com.we.sdk.exchange.inner.vast.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Model for a VAST Creatives element: the list of Creative entries.
 */
public class Creatives {

    /**
     * Gson expects a JSON array here. A missing key leaves it null.
     */
    @SerializedName("Creative")
    private List<Creative> Creative;

    public List<Creative> getCreative() {
        return Creative;
    }
}
