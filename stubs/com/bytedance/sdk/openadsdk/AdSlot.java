/*
 * Stand-in for AdSlot of the Toutiao (Pangle) ad SDK (com.bytedance.sdk.openadsdk), which no
 * package registry serves: what an ad request asks for.
 */
package com.bytedance.sdk.openadsdk;

public class AdSlot {

    private final String codeId;
    /**
     * Stored but never readable in this stub, unlike the SDK's AdSlot, which exposes it through
     * isSupportDeepLink().
     */
    private final boolean supportDeepLink;
    private final int imgAcceptedWidth;
    private final int imgAcceptedHeight;

    private AdSlot(Builder b) {
        codeId = b.codeId;
        supportDeepLink = b.supportDeepLink;
        imgAcceptedWidth = b.imgAcceptedWidth;
        imgAcceptedHeight = b.imgAcceptedHeight;
    }

    public String getCodeId() {
        return codeId;
    }

    public int getImgAcceptedWidth() {
        return imgAcceptedWidth;
    }

    public int getImgAcceptedHeight() {
        return imgAcceptedHeight;
    }

    public static class Builder {
        private String codeId;
        private boolean supportDeepLink;
        private int imgAcceptedWidth;
        private int imgAcceptedHeight;

        public Builder setCodeId(String codeId) {
            this.codeId = codeId;
            return this;
        }

        public Builder setSupportDeepLink(boolean supportDeepLink) {
            this.supportDeepLink = supportDeepLink;
            return this;
        }

        /** The image size (px) the slot accepts. */
        public Builder setImageAcceptedSize(int width, int height) {
            this.imgAcceptedWidth = width;
            this.imgAcceptedHeight = height;
            return this;
        }

        public AdSlot build() {
            return new AdSlot(this);
        }
    }
}
