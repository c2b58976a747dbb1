/*
 * Shows a theme's call-screen animation, a video or a GIF, inside a frame. When the kind of theme
 * changes, setTheme inflates a layout for that kind and takes its animation_view as the playback
 * target. It then starts or stops playback depending on whether the theme is selected or forced to
 * play. Both target kinds keep the file they hold in a tag, so a repeat request for the same file
 * resumes it instead of reloading. play, stop and release forward to onAnswer, onDecline and
 * onEnd.
 */
package com.lorleria.phone.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lorleria.phone.call.CallActionListener;
import com.lorleria.phone.util.Logger;
import com.lorleria.phone.model2.ThemeInfo;
import com.xsldx.shining.phone.flash.call.screen.R;

import java.io.File;

import pl.droidsonroids.gif.GifDrawable;

public class ThemePreview extends FrameLayout {

    /**
     * Null until the first setTheme inflates a layout, which is why play, stop and release check
     * it.
     */
    private CallActionListener animationView = null;
    private TranslateAnimation animation;
    private boolean autoRun = false;
    private boolean stopOnDetach = false;
    /**
     * Replaced only on a reload, so it keeps the first theme of the current kind; getCoverView
     * reads that kind.
     */
    private ThemeInfo theme;
    private float cornerRadius = 0.0f;
    private PreviewType previewType;

    public ThemePreview(Context context) {
        super(context);
        init();
    }

    private int getViewWidth() {
        try {
            View parent = (View) getParent().getParent();
            return parent.getLayoutParams().width - parent.getPaddingLeft() - parent.getPaddingRight();
        } catch (Exception e) {
            return 0;
        }
    }

    public ThemePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ThemePreview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {

    }

    /**
     * stop runs before the views are removed, so the old target is declined while it is still in
     * the layout.
     */
    public void setTheme(ThemeInfo info) {
        boolean reload = needsReload(info);

        if (reload) {
            this.theme = info;
            stop();
            removeAllViewsInLayout();
            loadLayout(layoutFor(info));
        }

        if (info.isSelected() || info.isForcePlay()) {
            startPreview(info);
        } else {
            stopPreview(info);
        }
    }

    private void loadLayout(int layoutId) {
        inflate(getContext(), layoutId, this);
        animationView = (CallActionListener) findViewById(R.id.animation_view);
        createAnimation();
    }

    /**
     * Anything that is neither video nor GIF falls back to the video layout.
     */
    private int layoutFor(ThemeInfo info) {
        if (info.isVideo()) {
            return R.layout.theme_video_preview;
        } else if (info.isGif()) {
            return R.layout.theme_gif_preview;
        } else {
            return R.layout.theme_video_preview;
        }
    }

    /**
     * A GUIDE preview never starts playback. A video already tagged with this path is only asked
     * to play. A new one is pointed at the file, tagged, given the cover image and set to release
     * rather than pause on decline.
     */
    private void startPreview(ThemeInfo info) {
        if (info.isVideo()) {
            if (previewType == PreviewType.GUIDE) {
                return;
            }
            VideoPlayerView player = (VideoPlayerView) animationView;
            if (TextUtils.equals(info.getFilePath(), player.getVideoTag())) {
                player.playWhenReady();
            } else {
                player.setFileDirectory(info.getFilePath());
                player.setVideoTag(info.getFilePath());
                player.setVideoCover(getCoverView());
                player.setOnlyStopPlayerWhenViewDetached(false);
                player.playWhenReady();
            }
        } else if (info.isGif()) {
            String gifPath = info.getFilePath();
            // An empty or missing GIF path returns before any cast or decoding.
            if (TextUtils.isEmpty(gifPath) || !new File(gifPath).exists()) {
                return;
            }
            GifAnimationView gifAnimationView = (GifAnimationView) animationView;
            if (previewType == PreviewType.GUIDE) {
                return;
            }
            if (TextUtils.equals(info.getFilePath(), gifAnimationView.getGifTag())) {
                gifAnimationView.onAnswer();
            } else {
                // A decoding exception declines the target. An Error such as OutOfMemoryError is
                // caught too, but it is only logged.
                try {
                    GifDrawable gifDrawable = new GifDrawable(new File(info.getFilePath()));
                    // Only radii above 0.1 are applied, so the default of 0 leaves the corners
                    // unrounded.
                    if (cornerRadius > 0.1f) {
                        gifDrawable.setCornerRadius(cornerRadius);
                    }
                    gifAnimationView.setImageDrawable(gifDrawable);
                    gifAnimationView.setGifTag(info.getFilePath());
                } catch (Exception e) {
                    gifAnimationView.onDecline();
                    Logger.error("colorcall", "###error : " + e);
                } catch (Error e) {
                    Logger.error("colorcall", "###error : " + e);
                }
            }
        }
    }

    /**
     * After stop, the loaded file is dropped only when its tag differs from this theme's path, so
     * a theme that is already loaded stays ready for a fast restart.
     */
    private void stopPreview(ThemeInfo info) {
        stop();
        try {
            if (info.isVideo()) {
                VideoPlayerView playerView = (VideoPlayerView) animationView;
                if (!TextUtils.equals(info.getFilePath(), playerView.getVideoTag())) {
                    playerView.onDecline();
                    playerView.setVideoTag(null);
                }
            } else if (info.isGif()) {
                GifAnimationView gifAnimationView = (GifAnimationView) animationView;
                if (!TextUtils.equals(info.getFilePath(), gifAnimationView.getGifTag())) {
                    gifAnimationView.setImageDrawable(null);
                    gifAnimationView.setGifTag(null);
                }
            }
        } catch (Exception e) {
            Logger.error("colorcall", "error : " + e);
        }

    }

    /**
     * True for the first theme and for a switch between GIF and video; themes of the same kind
     * reuse the inflated layout.
     */
    private boolean needsReload(ThemeInfo info) {
        if (theme == null) {
            return true;
        }
        if (theme != null && theme.isGif() && info.isVideo()) {
            return true;
        }
        if (theme != null && theme.isVideo() && info.isGif()) {
            return true;
        }
        return false;
    }

    public void play() {
        if (animationView != null) {
            animationView.onAnswer();
        }
    }

    public void stop() {
        if (animationView != null) {
            animationView.onDecline();
        }
    }

    private void createAnimation() {
        // Slides the view down from 30% of its own height above its place to its place in 200 ms,
        // with no horizontal movement.
        animation = new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f, Animation.RELATIVE_TO_SELF, -0.3f, Animation.RELATIVE_TO_SELF, 0.0f);
        animation.setDuration(200);
    }

    public void setAutoRun(boolean auto) {
        this.autoRun = auto;
    }

    public void release() {
        if (animationView != null) {
            animationView.onEnd();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (autoRun) {
            // Posting delays play until attachment has finished.
            post(new Runnable() {
                @Override
                public void run() {
                    play();
                }
            });
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (stopOnDetach) {
            stop();
        }
    }

    /**
     * Video layouts have a separate cover image, which VideoPlayerView hides once the playback
     * state changes; for other kinds the target view itself is returned. Any failure yields null.
     */
    public ImageView getCoverView() {
        try {
            if (theme != null && theme.isVideo()) {
                return findViewById(R.id.animation_cover);
            } else {
                return findViewById(R.id.animation_view);
            }
        } catch (Exception e) {
            return null;
        }
    }

    public void setCornerRadius(float radius) {
        this.cornerRadius = radius;
    }

    public void setPreviewType(PreviewType previewType) {
        this.previewType = previewType;
    }

    public enum PreviewType {

        FULL_SCREEN,

        PREVIEW,

        GUIDE
    }

}
