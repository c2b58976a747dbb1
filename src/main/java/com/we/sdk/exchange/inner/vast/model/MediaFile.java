package com.we.sdk.exchange.inner.vast.model;

import com.google.gson.annotations.SerializedName;

/**
 * Model for a VAST MediaFile element: the media URL (the element's text) and its pixel size. The
 * size is read from "width"/"height" or from the attribute form "@width"/"@height", the URL from
 * "value" or "#text"; a missing size stays null.
 */
public class MediaFile {

    @SerializedName(value = "value", alternate = {"#text"})
    private String value;
    @SerializedName(value = "width", alternate = {"@width"})
    private Integer width;
    @SerializedName(value = "height", alternate = {"@height"})
    private Integer height;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }
}
