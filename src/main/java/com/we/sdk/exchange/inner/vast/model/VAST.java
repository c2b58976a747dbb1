/*
 * Gson model of a VAST response root, holding the version attribute and the list of ads. isValid
 * follows only the first element at each level (ad, inline, creative, linear, media file) and
 * reports true only when that first media file has a non-empty value.
 */
package com.we.sdk.exchange.inner.vast.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class VAST {

    /**
     * The key carries an @ prefix, so it only matches JSON that names the version with that
     * prefix.
     */
    @SerializedName("@version")
    private String version;
    @SerializedName("Ad")
    private List<Ad> Ad;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public List<Ad> getAd() {
        return Ad;
    }

    public void setAd(List<Ad> ad) {
        this.Ad = ad;
    }

    /**
     * Any null or empty link in the chain returns false. Because only first elements are checked,
     * a usable second ad or creative never makes a response valid when the first one is
     * incomplete.
     */
    public boolean isValid() {
        if (Ad != null && !Ad.isEmpty()) {
            Ad ad = Ad.get(0);
            if (ad == null) {
                return false;
            }

            InLine inLine = ad.getInLine();
            if (inLine == null) {
                return false;
            }

            Creatives creatives = inLine.getCreatives();
            if (creatives == null) {
                return false;
            }

            List<Creative> creative = creatives.getCreative();
            if (creative != null && !creative.isEmpty()) {
                Creative firstCreative = creative.get(0);
                if (firstCreative == null) {
                    return false;
                }

                List<Linear> linear = firstCreative.getLinear();
                if (linear != null && !linear.isEmpty()) {
                    Linear firstLinear = linear.get(0);
                    if (firstLinear == null) {
                        return false;
                    }

                    MediaFiles mediaFiles = firstLinear.getMediaFiles();
                    if (mediaFiles == null) {
                        return false;
                    }

                    List<MediaFile> mediaFile = mediaFiles.getMediaFile();
                    if (mediaFile != null && !mediaFile.isEmpty()) {
                        MediaFile firstMediaFile = mediaFile.get(0);
                        if (firstMediaFile == null) {
                            return false;
                        }

                        // TextUtils.isEmpty treats null and "" alike, so both make the response
                        // invalid.
                        return !TextUtils.isEmpty(firstMediaFile.getValue());
                    }

                    return false;
                }

                return false;
            }

            return false;
        }

        return false;
    }
}
