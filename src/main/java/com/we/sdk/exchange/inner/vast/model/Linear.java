package com.we.sdk.exchange.inner.vast.model;

import com.google.gson.annotations.SerializedName;

/**
 * Model for a VAST Linear element, holding the MediaFiles block.
 */
public class Linear {

    /**
     * Filled from the "MediaFiles" key; when that key is absent it stays null.
     */
    @SerializedName("MediaFiles")
    private MediaFiles MediaFiles;

    public MediaFiles getMediaFiles() {
        return MediaFiles;
    }
}
