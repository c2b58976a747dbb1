/*
 * Draws the accept and reject buttons of an incoming-call screen and animates them. While the view
 * is attached and autoRun is true, a posted runnable starts an endless bob-and-tilt animation on
 * the accept button. Detaching, or turning autoRun off, cancels it and resets the button. A
 * separate slide-in animation brings both buttons up from below and then notifies an optional
 * AnimationEndListener. setFullScreenCallActionView swaps in a different layout and larger
 * padding, and the later animations use the new buttons.
 */
package com.lorleria.phone.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorleria.phone.util.AppUtils;
import com.lorleria.phone.model2.ThemeInfo;
import com.xsldx.shining.phone.flash.call.screen.R;

public class CallActionView extends LinearLayout {

	private ImageView rejectView;
	private ImageView acceptView;
	private ObjectAnimator acceptTranslateAnimator, acceptRotateAnimator;
	private TranslateAnimation slideAnimation;
	private AnimationEndListener animationListener;

	/**
	 * Tracks window attachment, so setAutoRun can start the ring animation at once only when the
	 * view is on screen.
	 */
	private boolean attached = false;
	private boolean autoRun = true;
	private boolean fullScreen = false;

	public interface AnimationEndListener {
		void onSlideFinished();
	}

	/**
	 * Kept as a field, so the same instance can be removed again in onDetachedFromWindow and
	 * setAutoRun.
	 */
	private Runnable autoRunRunnable = new Runnable() {

		@Override
		public void run() {
			startRingAnimation();
		}
	};

	public CallActionView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	public CallActionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public CallActionView(Context context) {
		super(context);
		initViews();
	}

	private void initViews() {
		inflate(getContext(), R.layout.cfcp_call_action_layout, this);
		rejectView = findViewById(R.id.reject_call);
		acceptView = findViewById(R.id.accept_call);
		setGravity(Gravity.BOTTOM);
		// Sets the bottom padding to 10% of the shorter screen side. For example, a 1080x1920
		// display gives 108 px. The existing side and top padding are kept.
		applyBottomPadding();
		initSlideAnimation();
	}

	private void applyBottomPadding() {
		DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
		int bottomPadding = (int) (Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) * 0.1f);
		setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), bottomPadding);
	}

	/**
	 * Replaces the inflated children with the full-screen layout and looks the buttons up again,
	 * because the old references point to views that were removed. The padding values derive from
	 * a quarter of the shorter screen side. With needPadding false, the bottom padding is zero.
	 */
	public void setFullScreenCallActionView(boolean needPadding) {
		removeAllViewsInLayout();
		inflate(getContext(), R.layout.cfcp_call_action_fullscreen_layout, this);
		rejectView = findViewById(R.id.reject_call);
		acceptView = findViewById(R.id.accept_call);
		fullScreen = true;

		DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
		// For example, on a 1080 px short side: 270, then vPadding 135, hPadding 67, and bottom
		// 270. Rebuilding the bottom padding from vPadding keeps it exactly twice the top.
		int bottomPadding = (int) (Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) * 0.25f);
		int vPadding = bottomPadding / 2;
		int hPadding = bottomPadding / 4;
		bottomPadding = vPadding * 2;
		setPadding(hPadding, vPadding, hPadding, needPadding ? bottomPadding : 0);
	}

	private void startRingAnimation() {
		// A running rotation means the animation is already playing, so repeated calls from attach
		// and setAutoRun do not restart it.
		if (acceptRotateAnimator != null && acceptRotateAnimator.isStarted()) {
			return;
		}

		stopRingAnimation();
		// The button lifts 12 dp in full-screen mode or 22 dp otherwise. Each leg takes 200 ms
		// after a 200 ms delay, and REVERSE with INFINITE makes it bob back and forth.
		float translateY = fullScreen ? -12 : -22;
		acceptTranslateAnimator = ObjectAnimator.ofFloat(acceptView, "translationY", AppUtils.dpToPx(getContext(), translateY));
		acceptTranslateAnimator.setRepeatMode(ObjectAnimator.REVERSE);
		acceptTranslateAnimator.setRepeatCount(ObjectAnimator.INFINITE);
		acceptTranslateAnimator.setDuration(200);
		acceptTranslateAnimator.setStartDelay(200);
		acceptTranslateAnimator.start();
		acceptRotateAnimator = ObjectAnimator.ofFloat(acceptView, "rotation", -24);
		acceptRotateAnimator.setRepeatMode(ObjectAnimator.REVERSE);
		acceptRotateAnimator.setRepeatCount(ObjectAnimator.INFINITE);
		acceptRotateAnimator.setDuration(200);
		acceptRotateAnimator.setStartDelay(200);
		acceptRotateAnimator.start();

		// When the rotation is cancelled, this puts the button back at rest. The listener is added
		// after start() and only to the rotation animator.
		acceptRotateAnimator.addListener(new AnimatorListenerAdapter() {

			@Override
			public void onAnimationEnd(Animator animator) {
				acceptView.setTranslationY(0);
				acceptView.setRotation(0);
			}
		});
	}

	public void stopRingAnimation() {
		if (acceptTranslateAnimator != null && acceptTranslateAnimator.isStarted()) {
			acceptTranslateAnimator.cancel();
		}
		if (acceptRotateAnimator != null && acceptRotateAnimator.isStarted()) {
			acceptRotateAnimator.cancel();
			// Listeners are dropped after cancel, so a cancelled animator keeps no reference to
			// this view. The explicit reset below covers the case where no animator was running.
			acceptRotateAnimator.removeAllListeners();
			acceptRotateAnimator.removeAllUpdateListeners();
		}
		acceptView.setTranslationY(0);
		acceptView.setRotation(0);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		attached = true;
		// Posting defers the start until the current attach pass has finished.
		if (autoRun) {
			post(autoRunRunnable);
		}
	}

	private void initSlideAnimation() {
		// Moves the whole view from 30% of its own height below its place up to its resting
		// position in 200 ms. Horizontal position is unchanged.
		slideAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
				Animation.RELATIVE_TO_SELF, 0.3f, Animation.RELATIVE_TO_SELF, 0);
		slideAnimation.setDuration(200);
		slideAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				acceptView.setVisibility(VISIBLE);
				rejectView.setVisibility(VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				acceptView.setVisibility(VISIBLE);
				rejectView.setVisibility(VISIBLE);
				if (animationListener != null) {
					animationListener.onSlideFinished();
				}
			}
		});
	}

	public void playSlideIn() {
		// Hides the buttons first so they do not flash in place. After 200 ms the slide starts and
		// makes them visible again, and its end fires onSlideFinished.
		acceptView.setVisibility(INVISIBLE);
		rejectView.setVisibility(INVISIBLE);
		postDelayed(new Runnable() {

			@Override
			public void run() {
				setAnimation(slideAnimation);
				startAnimation(slideAnimation);
			}
		}, 200);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		attached = false;
		stopRingAnimation();
		removeCallbacks(autoRunRunnable);
	}

	/**
	 * When turned on while attached, the animation starts at once rather than waiting for the next
	 * attach. Any other case stops it and drops a pending start.
	 */
	public void setAutoRun(boolean autoRun) {
		this.autoRun = autoRun;
		if (this.autoRun && attached) {
			startRingAnimation();
		} else {
			stopRingAnimation();
			removeCallbacks(autoRunRunnable);
		}
	}

	/**
	 * A null theme hides both buttons, and any other theme shows them. INVISIBLE keeps their space
	 * in the layout.
	 */
	public void setTheme(ThemeInfo theme) {
		if (theme == null) {
			if (acceptView != null) {
				acceptView.setVisibility(View.INVISIBLE);
			}
			if (rejectView != null) {
				rejectView.setVisibility(View.INVISIBLE);
			}
		} else {
			if (acceptView != null) {
				acceptView.setVisibility(View.VISIBLE);
			}
			if (rejectView != null) {
				rejectView.setVisibility(View.VISIBLE);
			}
		}
	}

	public void setOnAnimationListener(AnimationEndListener listener) {
		this.animationListener = listener;
	}
}
