/*
 * Stand-in for ScalableTextureView of the video player manager library
 * (com.volokh.danylo.*), which no package registry serves: a TextureView with a scale type.
 * Nothing hands it the video's frame size, so the texture fills the view whatever the type.
 */
package com.volokh.danylo.video_player_manager.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

public class ScalableTextureView extends TextureView {

    public enum ScaleType {
        CENTER_CROP, FILL
    }

    private ScaleType scaleType = ScaleType.FILL;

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
    }
}
