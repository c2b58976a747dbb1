/*
 * A mutable bean for one theme, filled through setters. The three type tests compare the type
 * string exactly, so a null or any other type makes all of them false. equals and hashCode use
 * only id, so two objects with the same id count as one entry in a hash set or one map key even
 * when their other fields differ, and two objects with null ids are equal.
 */
package com.lorleria.phone.model2;

import android.text.TextUtils;

/**
 * One call theme. type is "video", "gif" or "ads"; the id is the md5 of the theme name (of the
 * asset URL for the bundled theme), and two themes are equal when their ids are.
 */
public class ThemeInfo {
    /**
     * The only field that equality uses; changing it on an object already held in a hash set or
     * used as a map key leaves that object in the wrong bucket.
     */
    private String id;
    private String type;
    private String name;
    private String url;
    private String filePath;
    private String coverUrl;
    private String thumbUrl;
    private String acceptUrl;
    private String rejectUrl;
    private String category;
    private String bannerUrl;
    private int likeCount;
    private int downloadId;
    /**
     * Like every flag here it starts false and changes only through its setter; it plays no part
     * in equals.
     */
    private boolean selected;
    private boolean forcePlay;
    private boolean newFlag;
    private boolean hot;
    private boolean locked;
    private boolean banner;

    /**
     * The constant comes first, so a null type returns false instead of throwing; the match is
     * case-sensitive, so "Video" is not a video.
     */
    public boolean isVideo() {
        return "video".equals(type);
    }

    public boolean isGif() {
        return "gif".equals(type);
    }

    public boolean isAds() {
        return "ads".equals(type);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public void setAcceptUrl(String acceptUrl) {
        this.acceptUrl = acceptUrl;
    }

    public void setRejectUrl(String rejectUrl) {
        this.rejectUrl = rejectUrl;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    public void setBannerUrl(String bannerUrl) {
        this.bannerUrl = bannerUrl;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public int getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(int downloadId) {
        this.downloadId = downloadId;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isForcePlay() {
        return forcePlay;
    }

    public void setForcePlay(boolean forcePlay) {
        this.forcePlay = forcePlay;
    }

    public boolean isNewFlag() {
        return newFlag;
    }

    public void setNewFlag(boolean newFlag) {
        this.newFlag = newFlag;
    }

    public boolean isHot() {
        return hot;
    }

    public void setHot(boolean hot) {
        this.hot = hot;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isBanner() {
        return banner;
    }

    public void setBanner(boolean banner) {
        this.banner = banner;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof lets a subclass equal a ThemeInfo with the same id, and a null argument
        // returns false here.
        if (!(o instanceof ThemeInfo)) {
            return false;
        }
        // TextUtils.equals counts two nulls as equal and a null against a non-null as different,
        // so this never throws on a missing id.
        return TextUtils.equals(id, ((ThemeInfo) o).id);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: equal ids give equal hashes, and a null id hashes to 0, matching
        // the null-null case of equals.
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public String toString() {
        // Only id, name, type and selected are printed; the URLs, counts and other flags are left
        // out.
        return "ThemeInfo{id=" + id + ", name=" + name + ", type=" + type + ", selected=" + selected + "}";
    }
}
