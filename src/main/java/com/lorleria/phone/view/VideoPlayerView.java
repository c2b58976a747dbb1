/*
 * Plays one video file on a TextureView through the shared VideoPlayerManager singleton. A play
 * request waits in pendingPlay until the surface texture exists and is then started from
 * onSurfaceTextureAvailable. This view owns the shared player when the manager's current path and
 * surface token match this view's file and surface. Only the owner may resume, pause or release
 * it.
 */
package com.lorleria.phone.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;

import com.lorleria.phone.call.CallActionListener;
import com.lorleria.phone.call.CallStateListener;
import com.lorleria.phone.callui.VideoPlayerManager;
import com.volokh.danylo.video_player_manager.ui.ScalableTextureView;

public class VideoPlayerView extends ScalableTextureView
		implements CallActionListener, TextureView.SurfaceTextureListener {

	private String fileDirectory;
	private View coverView;
	private boolean pendingPlay = false;
	private boolean surfaceReady = false;
	private boolean onlyStopWhenDetached = false;
	private String videoTag;

	public VideoPlayerView(Context context) {
		super(context);
		init();
	}

	public VideoPlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public VideoPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		setScaleType(ScalableTextureView.ScaleType.CENTER_CROP);
		// Registering itself as listener is what sets surfaceReady and triggers the deferred
		// start.
		super.setSurfaceTextureListener(VideoPlayerView.this);
	}

	@Override
	public void onAnswer() {
		if (isCurrentPlayer()) {
			playWhenReady();
		}
	}

	private void pausePlayer() {
		if (isCurrentPlayer()) {
			VideoPlayerManager.getInstance().pause();
		}
	}

	/**
	 * Compared with the manager's surface info to tell which surface the shared player draws on.
	 * It is empty before a texture exists.
	 */
	private String getViewTokenString() {
		if (getSurfaceTexture() == null) {
			return "";
		}

		return getSurfaceTexture().toString();
	}

	private boolean isCurrentPlayer() {
		String pathVideo = VideoPlayerManager.getInstance().getVideoPath();
		String viewToken = VideoPlayerManager.getInstance().getSurfaceInfo();

		// && binds tighter than ||, so this view is current when the manager has no path at all,
		// or when both its path and its surface token match this view's.
		boolean current = TextUtils.isEmpty(pathVideo)
				||
				TextUtils.equals(pathVideo, fileDirectory)
						&& TextUtils.equals(viewToken, getViewTokenString());

		return current;
	}

	private void startPlayer() {
		VideoPlayerManager.getInstance().play(getSurfaceTexture(), fileDirectory,
			new CallStateListener() {

				@Override
				public void onStateChanged() {
					// The cover stays shown until the manager reports a state change, and is then
					// hidden to reveal the video.
					if (coverView != null) {
						coverView.setVisibility(INVISIBLE);
					}
				}
			});

		pendingPlay = false;
	}

	private void resetCover() {
		if (coverView != null) {
			coverView.setVisibility(View.VISIBLE);
		}

		VideoPlayerManager.getInstance().release();
	}

	public boolean getOnlyStopPlayerWhenViewDetached() {
		return onlyStopWhenDetached;
	}

	@Override
	public void onDecline() {
		if (isCurrentPlayer()) {
			// The player is paused only when onlyStopWhenDetached is set. Either way, resetCover
			// shows the cover and releases the manager.
			if (getOnlyStopPlayerWhenViewDetached()) {
				pausePlayer();
			}
			resetCover();
		}
	}

	@Override
	public void onEnd() {

	}

	public void playWhenReady() {
		if (surfaceReady) {
			startPlayer();
		} else {
			pendingPlay = true;
		}
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		surfaceReady = true;

		if (pendingPlay) {
			startPlayer();
			pendingPlay = false;
		}
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		surfaceReady = false;
		onDecline();
		surface.release();
		VideoPlayerManager.getInstance().releaseSurface(surface);
		return false;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {

	}

	public void setFileDirectory(String fileDirectory) {
		this.fileDirectory = fileDirectory;
	}

	public void setOnlyStopPlayerWhenViewDetached(boolean stopWhenDetached) {
		this.onlyStopWhenDetached = stopWhenDetached;
	}

	public void setVideoCover(View coverView) {
		this.coverView = coverView;
	}

	public void setVideoTag(String tag) {
		this.videoTag = tag;
	}

	public String getVideoTag() {
		return videoTag;
	}

}
