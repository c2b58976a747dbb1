/*
 * A GIF view driven by call events: answering shows and starts the remembered GifDrawable,
 * declining rewinds and stops it, and ending recycles it. setImageDrawable remembers any
 * GifDrawable it is given, and both image setters ignore new images while the GIF is playing, so
 * playback is never replaced midway. gifTag is a label the caller stores and reads back.
 */
package com.lorleria.phone.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.lorleria.phone.call.CallActionListener;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class GifAnimationView extends GifImageView implements CallActionListener {

    private String gifTag;

    private GifDrawable gifDrawable;

    public GifAnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onAnswer() {
        setScaleType(ScaleType.CENTER_CROP);
        // Puts the GIF back if another drawable was set while it was stopped.
        if (getDrawable() != gifDrawable && gifDrawable != null) {
            setImageDrawable(gifDrawable);
        }
        if (gifDrawable != null && !gifDrawable.isPlaying()) {
            gifDrawable.start();
        }
    }

    @Override
    public void onDecline() {
        if (gifDrawable != null) {
            if (gifDrawable.isPlaying()) {
                // The rewind happens only while playing, so the next start begins from the first
                // frame.
                gifDrawable.seekTo(0);
            }
            gifDrawable.stop();
        }
    }

    @Override
    public void onEnd() {
        if (gifDrawable != null && !gifDrawable.isRecycled()) {
            // The field becomes null after recycling, so later call events do nothing until a new
            // GifDrawable is set; the null image then reaches super because no GIF is remembered.
            gifDrawable.recycle();
            gifDrawable = null;
            setImageDrawable(null);
        }
    }

    public String getGifTag() {
        return gifTag;
    }

    public void setGifTag(String gifTag) {
        this.gifTag = gifTag;
    }

    public void setCornerRadius(float radius) {
        if (gifDrawable != null) {
            // Has no effect until a GifDrawable has been remembered.
            gifDrawable.setCornerRadius(radius);
        }
    }

    public GifAnimationView(Context context) {
        super(context);
    }

    public GifAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // The condition reduces to "not playing".
        if (gifDrawable == null || (gifDrawable != null && !gifDrawable.isPlaying())) {
            super.setImageDrawable(drawable);
        }
        // A GifDrawable is remembered even when the line above blocked showing it, so a GIF passed
        // during playback becomes the one later answers start.
        if (drawable instanceof GifDrawable) {
            gifDrawable = (GifDrawable) drawable;
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        if (gifDrawable == null || (gifDrawable != null && !gifDrawable.isPlaying())) {
            super.setImageBitmap(bm);
        }
    }
}
