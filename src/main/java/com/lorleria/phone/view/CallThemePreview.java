/*
 * Renders one call theme, either video or GIF, inside a layout chosen by theme type. A new layout
 * is inflated only on the first theme or when switching between GIF and video. setTheme then
 * either plays the theme or, if it is neither selected nor forced, stops the player and clears it
 * when it shows a different file. The inflated R.id.animation_view is reached through
 * CallActionListener: onAnswer resumes, onDecline stops and onEnd releases. Each player view
 * carries a tag holding the file path it shows, which lets playback resume instead of reloading.
 * PreviewType resizes the caller avatar, and GUIDE suppresses playback entirely.
 */
package com.lorleria.phone.view;

import android.content.Context;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lorleria.phone.analytics.AnalyticsManager;
import com.lorleria.phone.call.CallActionListener;
import com.lorleria.phone.util.Logger;
import com.lorleria.phone.model2.ThemeInfo;
import com.xsldx.shining.phone.flash.call.screen.R;

import java.io.File;

import pl.droidsonroids.gif.GifDrawable;

public class CallThemePreview extends FrameLayout {

	public static enum PreviewType {
		FULL_SCREEN, PREVIEW, GUIDE
	};

	private View ledContainer;
	private CallActionListener animationView = null;
	private boolean autoRun = false;
	private boolean stopOnDetach = false;
	private PreviewType previewType;
	private float cornerRadius = 0f;
	/**
	 * Holds the theme that last caused a layout inflation, not always the latest one passed to
	 * setTheme. getCoverView and the cast-error report read it.
	 */
	private ThemeInfo theme;
	private TranslateAnimation slideAnimation;

	public CallThemePreview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public CallThemePreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CallThemePreview(Context context) {
		super(context);
		init();
	}

	private void init() {
	}

	/**
	 * The width comes from the argument, then from the grandparent's declared size, and otherwise
	 * waits for a layout pass that reports a real width. On API 16 and up, the listener removes
	 * itself once the width is positive. previewType is read when the size is finally computed.
	 */
	private void updateAvatarSize(int parentWidth) {
		if (parentWidth <= 0) {
			parentWidth = getViewWidth();
		}
		if (parentWidth <= 0) {
			getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && getWidth() > 0) {
						getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
					final int w = getWidth();
					if (w > 0) {
						updateAvatarSize(w);
					}
				}
			});
			return;
		}

		final CircleImageView avatar = findViewById(R.id.caller_avatar);
		ViewGroup.LayoutParams lp = avatar.getLayoutParams();
		if (lp == null) {
			lp = new ViewPager.LayoutParams();
		}
		// The avatar takes 32% of the width, or 25% in PREVIEW and FULL_SCREEN, with a 3% border.
		// For example, a 1000 px preview gives a 250 px avatar with a 7 px border (7.5 truncated).
		int width = (int) (parentWidth * 0.32f);
		if (previewType == PreviewType.PREVIEW || previewType == PreviewType.FULL_SCREEN) {
			width = (int) (parentWidth * 0.25f);
		}
		double borderScale = 0.03;
		avatar.setBorderWidth((int) (width * borderScale));
		lp.width = lp.height = width;
		avatar.setLayoutParams(lp);
	}

	/**
	 * Returns the grandparent's layout width minus its horizontal padding. A MATCH_PARENT or
	 * WRAP_CONTENT width is negative, so the result is at most zero. A missing parent or
	 * grandparent throws and gives 0.
	 */
	private int getViewWidth() {
		try {
			final View grandParent = (View) getParent().getParent();
			final int width = grandParent.getLayoutParams().width;
			final int paddingLeft = grandParent.getPaddingLeft();
			final int paddingRight = grandParent.getPaddingRight();
			return width - paddingLeft - paddingRight;
		} catch (Exception e) {
		}
		return 0;
	}

	private void inflateLayout(int layoutId) {
		inflate(getContext(), layoutId, this);
		// The inflated player view must implement CallActionListener, or this cast throws.
		animationView = (CallActionListener) findViewById(R.id.animation_view);
		ledContainer = findViewById(R.id.led_call_container);
		updateAvatarSize(getWidth());
		initSlideAnimation();
	}

	/**
	 * Every theme that is not a GIF, including one that is neither GIF nor video, gets the video
	 * layout.
	 */
	private int getLayoutRes(ThemeInfo theme) {
		int res = R.layout.cfcp_theme_video_preview;
		if (theme.isVideo()) {
			res = R.layout.cfcp_theme_video_preview;
		} else if (theme.isGif()) {
			res = R.layout.cfcp_theme_gif_preview;
		}
		return res;
	}

	/**
	 * theme must be non-null because it is dereferenced. The previous player is stopped before its
	 * views are removed, so nothing keeps playing in a detached view.
	 */
	public void setTheme(ThemeInfo theme) {
		// remove the old layout and inflate a new one when the theme type changes
		if (isSwitchingType(theme)) {
			this.theme = theme;
			stopPlayer();
			removeAllViewsInLayout();
			inflateLayout(getLayoutRes(theme));
		}

		if (!theme.isSelected() && !theme.isForcePlay()) {
			releaseOldPlayer(theme);
			return;
		}

		playTheme(theme);
	}

	/**
	 * Only a GIF-to-video or video-to-GIF change counts as a switch. Two themes of the same type
	 * reuse the inflated layout and player.
	 */
	private boolean isSwitchingType(ThemeInfo newTheme) {
		if (this.theme == null) {
			return true;
		}

		if (this.theme != null && (this.theme.isGif() && newTheme.isVideo())) {
			return true;
		}

		if (this.theme != null && (this.theme.isVideo() && newTheme.isGif())) {
			return true;
		}
		return false;
	}

	/**
	 * A player that still shows this theme's file keeps its content, so showing the theme again
	 * can resume rather than reload. If the player view has the wrong type, the cast fails and the
	 * error is only logged.
	 */
	private void releaseOldPlayer(ThemeInfo theme) {
		stopPlayer();
		// release the player if it shows another file
		try {
			if (theme.isVideo()) {
				final VideoPlayerView video = (VideoPlayerView) animationView;
				if (!TextUtils.equals(theme.getFilePath(), video.getVideoTag())) {
					video.onDecline();
					video.setVideoTag(null);
				}
			} else if (theme.isGif()) {
				final GifAnimationView gif = (GifAnimationView) animationView;
				if (!TextUtils.equals(theme.getFilePath(), gif.getGifTag())) {
					gif.setImageDrawable(null);
					gif.setGifTag(null);
				}
			}
		} catch (Exception e) {
			Logger.error("colorcall", "error : " + e);
		}
	}

	/**
	 * In GUIDE mode nothing plays for either type, and the GIF branch returns early when the file
	 * is missing or the path is empty.
	 */
	private void playTheme(ThemeInfo theme) {
		try {
			if (theme.isVideo()) {
				if (previewType == PreviewType.GUIDE) {
					return;
				}
				final VideoPlayerView video = (VideoPlayerView) animationView;
				// A matching tag means the file is already loaded, so playback resumes. Otherwise
				// the file, tag and cover are set before playing.
				if (TextUtils.equals(theme.getFilePath(), video.getVideoTag())) {
					video.playWhenReady();
				} else {
					video.setFileDirectory(theme.getFilePath());
					video.setVideoTag(theme.getFilePath());
					video.setVideoCover(getCoverView());
					video.setOnlyStopPlayerWhenViewDetached(false);
					video.playWhenReady();
				}
			} else if (theme.isGif()) {
				final String gifPath = theme.getFilePath();
				if (TextUtils.isEmpty(gifPath) || !new File(gifPath).exists()) {
					return;
				}
				final GifAnimationView gif = (GifAnimationView) animationView;
				if (previewType == PreviewType.GUIDE) {
					return;
				}
				if (TextUtils.equals(theme.getFilePath(), gif.getGifTag())) {
					gif.onAnswer();
				} else {
					try {
						GifDrawable gifDrawable = new GifDrawable(new File(theme.getFilePath()));
						// A corner radius of 0.1 or less is treated as none.
						if (cornerRadius > 0.1f) {
							gifDrawable.setCornerRadius(cornerRadius);
						}
						gif.setImageDrawable(gifDrawable);
						gif.setGifTag(theme.getFilePath());
					} catch (Exception e) {
						gif.onDecline();
						Logger.error("colorcall", "###error : " + e);
					} catch (Error e) {
						Logger.error("colorcall", "###error : " + e);
					}
				}
			}
		} catch (Exception e) {
			Logger.error("colorcall", "###error : " + e);
			if (theme == null || this.theme == null) {
				return;
			}
			// A ClassCastException means the inflated player does not match the theme type. The
			// report pairs the requested theme with the one whose layout is inflated.
			if (e instanceof ClassCastException) {
				AnalyticsManager.getInstance(getContext()).trackEventWithParam(
						"ExceptionCastErr",
						theme.getName() + ": " + theme.getType() + " -> " + this.theme.getName() + ": " + this.theme.getType());
			}
		}
	}

	public void resumePlayer() {
		if (animationView != null) {
			animationView.onAnswer();
		}
	}

	public void stopPlayer() {
		if (animationView != null) {
			animationView.onDecline();
		}
	}

	private void initSlideAnimation() {
		// Moves the LED container from 30% of its own height above down into place over 200 ms.
		slideAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
				Animation.RELATIVE_TO_SELF, -0.3f, Animation.RELATIVE_TO_SELF, 0);
		slideAnimation.setDuration(200);
		slideAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				ledContainer.setVisibility(VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				ledContainer.setVisibility(VISIBLE);
			}
		});
	}

	public void showLedContainer() {
		// The container stays hidden for 200 ms, and the slide animation's start makes it visible
		// again.
		ledContainer.setVisibility(INVISIBLE);
		postDelayed(new Runnable() {

			@Override
			public void run() {
				ledContainer.setAnimation(slideAnimation);
				ledContainer.startAnimation(slideAnimation);
			}
		}, 200);
	}

	public void resume() {
		resumePlayer();
	}

	public void setAutoRun(boolean autoRun) {
		this.autoRun = autoRun;
	}

	public void releasePlayer() {
		if (animationView != null) {
			animationView.onEnd();
		}
	}

	/**
	 * With autoRun set, playback resumes after the attach pass completes.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (autoRun) {
			post(new Runnable() {

				@Override
				public void run() {
					resumePlayer();
				}
			});
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (stopOnDetach) {
			stopPlayer();
		}
	}

	/**
	 * Video themes use a separate cover image. For other themes, the player view itself, which is
	 * an ImageView, serves as the cover.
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

	public void setCornerRadius(float corner) {
		this.cornerRadius = corner;
	}

	/**
	 * Takes effect on the next avatar sizing and playTheme call. It must be set before setTheme
	 * inflates a layout for the avatar size to follow it.
	 */
	public void setPreviewType(PreviewType previewType) {
		this.previewType = previewType;
	}
}
