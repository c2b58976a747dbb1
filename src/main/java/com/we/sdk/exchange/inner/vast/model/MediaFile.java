package com.we.sdk.exchange.inner.vast.model;

import com.google.gson.annotations.SerializedName;

/**
 * Model for a VAST MediaFile element: the media URL (the element's text, "#text") and its pixel size
 * (the attributes "@width" and "@height"); a missing size stays null.
 */
public class MediaFile {

    @SerializedName("#text")
    private String value;
    /**
     * The sizes are boxed so a missing size is null, not 0. Gson also reads a quoted number such
     * as "640" as 640.
     */
    @SerializedName("@width")
    private Integer width;
    @SerializedName("@height")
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
