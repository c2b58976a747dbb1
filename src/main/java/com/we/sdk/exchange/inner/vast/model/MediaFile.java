package com.we.sdk.exchange.inner.vast.model;

import com.google.gson.annotations.SerializedName;

/**
 * Model for a VAST MediaFile element: the media URL ("value") and its pixel size; a missing size
 * stays null.
 */
public class MediaFile {

    @SerializedName("value")
    private String value;
    @SerializedName("width")
    private Integer width;
    @SerializedName("height")
    private Integer height;

    public String getValue() {
        return value;
    }

    public Integer getWidth() {
        return width;
    }

    public Integer getHeight() {
        return height;
    }
}
