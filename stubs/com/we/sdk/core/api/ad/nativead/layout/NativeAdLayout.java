/*
 * Stand-in for NativeAdLayout of the "we" ad SDK (com.we.sdk), which no package registry serves:
 * the host's layout for a native ad and the ids of its title, body, media, ad-choices and
 * call-to-action views, in which the SDK would bind a loaded ad.
 */
package com.we.sdk.core.api.ad.nativead.layout;

import android.widget.ImageView;

public class NativeAdLayout {

    private final int layoutId;
    private final int titleId;
    private final int bodyId;
    private final int mediaViewLayoutId;
    private final ImageView.ScaleType mediaImageScaleType;
    private final int adChoicesLayoutId;
    private final int callToActionId;

    private NativeAdLayout(Builder b) {
        layoutId = b.layoutId;
        titleId = b.titleId;
        bodyId = b.bodyId;
        mediaViewLayoutId = b.mediaViewLayoutId;
        mediaImageScaleType = b.mediaImageScaleType;
        adChoicesLayoutId = b.adChoicesLayoutId;
        callToActionId = b.callToActionId;
    }

    public static class Builder {
        private int layoutId;
        private int titleId;
        private int bodyId;
        private int mediaViewLayoutId;
        private ImageView.ScaleType mediaImageScaleType = ImageView.ScaleType.CENTER_CROP;
        private int adChoicesLayoutId;
        private int callToActionId;

        public Builder setLayoutId(int id) {
            layoutId = id;
            return this;
        }

        public Builder setTitleId(int id) {
            titleId = id;
            return this;
        }

        public Builder setBodyId(int id) {
            bodyId = id;
            return this;
        }

        public Builder setMediaViewLayoutId(int id) {
            mediaViewLayoutId = id;
            return this;
        }

        public Builder setMediaImageScaleType(ImageView.ScaleType scaleType) {
            mediaImageScaleType = scaleType;
            return this;
        }

        public Builder setAdChoicesLayoutId(int id) {
            adChoicesLayoutId = id;
            return this;
        }

        public Builder setCallToActionId(int id) {
            callToActionId = id;
            return this;
        }

        public NativeAdLayout build() {
            return new NativeAdLayout(this);
        }
    }
}
