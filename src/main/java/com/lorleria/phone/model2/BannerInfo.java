package com.lorleria.phone.model2;

/**
 * One banner page: the theme it opens, its image URL and the placeholder image shown until that
 * loads.
 */
public class BannerInfo {
    /**
     * Set only by the constructor; there are no setters.
     */
    private String id;
    private String name;
    private String imgUrl;
    private int imgId;

    public BannerInfo(String id, String name, String imgUrl, int imgId) {
        this.id = id;
        this.name = name;
        this.imgUrl = imgUrl;
        this.imgId = imgId;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public int getImgId() {
        return imgId;
    }
}
