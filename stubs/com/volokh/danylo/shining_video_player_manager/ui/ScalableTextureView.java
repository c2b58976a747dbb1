/*
 * Stand-in for ScalableTextureView of the video player manager library
 * (com.volokh.danylo.*), which no package registry serves: a TextureView that fits its content
 * by a scale type. Once the content (video) size is known through setContentSize, the view's
 * transform scales the content: CENTER_CROP fills the view keeping the aspect ratio (cropping the
 * overflow), FILL stretches it to the view (no transform). Without a content size the texture fills the view.
 */
package com.volokh.danylo.shining_video_player_manager.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.TextureView;

public class ScalableTextureView extends TextureView {

    public enum ScaleType {
        CENTER_CROP, FILL
    }

    private ScaleType scaleType = ScaleType.FILL;
    private int contentWidth;
    private int contentHeight;

    public ScalableTextureView(Context context) {
        super(context);
    }

    public ScalableTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScalableTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
        updateTextureViewSize();
    }

    public ScaleType getScaleType() {
        return scaleType;
    }

    /** The size of the content drawn on the texture, in px (for a video, its frame size). */
    public void setContentSize(int width, int height) {
        this.contentWidth = width;
        this.contentHeight = height;
        updateTextureViewSize();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateTextureViewSize();
    }

    private void updateTextureViewSize() {
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        Matrix matrix = new Matrix();
        if (viewWidth > 0 && viewHeight > 0 && contentWidth > 0 && contentHeight > 0
                && scaleType != ScaleType.FILL) {
            // The texture is stretched to the view; undo the stretch, then scale uniformly to cover the view.
            float sx = (float) contentWidth / viewWidth;
            float sy = (float) contentHeight / viewHeight;
            float uniform = Math.max((float) viewWidth / contentWidth,
                    (float) viewHeight / contentHeight);
            matrix.setScale(sx * uniform, sy * uniform, viewWidth / 2f, viewHeight / 2f);
        }
        setTransform(matrix);
    }
}
