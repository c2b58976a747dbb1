/*
 * Previews one call-screen theme, chosen by the id in the launching intent, and lets the user
 * download it, apply it, or assign it to picked contacts. onCreate reads the extras, finds the
 * views and calls refreshTheme. refreshTheme shows either the download progress or the apply
 * buttons, depending on whether the theme file exists, and starts a download when none is running.
 * Download events reach the screen through DownloadDispatcher only between onStart and onStop, and
 * they are filtered by the theme's URL. Applying checks four permissions and either confirms the
 * apply or opens a permission screen. Touches on the preview toggle the animated bottom panel and
 * back button.
 */
package com.lorleria.phone.act;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.lorleria.phone.base.BaseFragActivity;
import com.lorleria.phone.callui.UiConfigManager;
import com.lorleria.phone.callui.ThemeManager;
import com.lorleria.phone.analytics.AnalyticsManager;
import com.lorleria.phone.analytics.TrackerStub;
import com.lorleria.phone.contact.DownloadDispatcher;
import com.lorleria.phone.contact.ImageLoader;
import com.lorleria.phone.frag.RatingDialogFragment;
import com.lorleria.phone.guide.ApplyGuideStep;
import com.lorleria.phone.guide.GuideOverlay;
import com.lorleria.phone.guide.GuideStep;
import com.lorleria.phone.guide.TextGuideStep;
import com.lorleria.phone.util.AppUtils;
import com.lorleria.phone.util.Logger;
import com.lorleria.phone.model2.ThemeInfo;
import com.lorleria.phone.store.ThemeDao;
import com.lorleria.phone.view.CallActionView;
import com.lorleria.phone.view.ThemePreview;
import com.wafflecopter.multicontactpicker.ContactResult;
import com.wafflecopter.multicontactpicker.MultiContactPicker;
import com.xsldx.shining.phone.flash.call.screen.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The activity registers itself as the listener for clicks, touches, dispatched download events
 * and the end of the call-action slide-in, so all of these meet in the shared fields below.
 */
public class PreviewDetail2Activity extends BaseFragActivity implements View.OnClickListener, View.OnTouchListener,
		DownloadDispatcher.DownloadListener, CallActionView.AnimationEndListener {

	private ThemePreview themePreview = null;

	private TextView applyThemeButton = null;
	private ImageView contactsButton = null;
	private View backView = null;

	private TextView timeText;
	private TextView weekText;
	private TextView dayText;

	private View callingView;
	private View wallpaperLayout;

	/**
	 * Looked up in ThemeManager by the id from the intent; if it stays null, refreshTheme finishes
	 * the screen.
	 */
	private ThemeInfo themeInfo;
	/**
	 * Also the key under which ThemeDao stores and looks up the contacts assigned to this theme.
	 */
	private String themeInfoId;
	private View bottomLayout;
	private View wallBottomLayout;
	private RelativeLayout adBannerLayout;
	private CallActionView callActionView = null;
	private View incallView;

	private View downloadLayout;
	private ProgressBar progressBar;
	private TextView downPercentText;

	private TranslateAnimation applyBottomInAnim;
	private TranslateAnimation applyBottomOutAnim;
	private Animation backViewInAnim = null;
	private Animation backViewOutAnim = null;

	/**
	 * Makes the call-action slide-in play only on the first onResume of this instance, not on
	 * every return to the screen.
	 */
	private boolean callActionShown = false;

	/**
	 * loadCoverImage overwrites these with half the screen size before it loads the cover.
	 */
	private int previewWidth = 0;
	private int previewHeight = 0;

	private Set<String> contactNumbers = new HashSet<String>();
	// 主题详情页开启时是否是首次显示
	private boolean firstOpenPending = true;
	// 新手向导界面是否已经显示
	private boolean guideShown = false;
	// 权限申请返回后，等待打开试用界面
	private boolean openTryPhonePending = false;

	/**
	 * The back view's click is honoured only while this is 0.
	 */
	private int backLocked = 0;
	private boolean reservedFlag = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cfcp_theme_preview_layout2);
		// On Android O and above the status bar stays visible; older versions run the preview
		// fullscreen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			showStatusBar();
		} else {
			hideStatusBar();
		}
		// The extras are read before the views are built, and refreshTheme runs after both,
		// because it needs themeInfo and every found view.
		readIntentExtras();
		initViews();
		refreshTheme();
		if (themeInfo == null) {
			finish();
		}
	}

	public void hideStatusBar() {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	public void showStatusBar() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	/**
	 * Missing extras fall back to 0 or null. The download id is stored on themeInfo so that
	 * updateDownloadProgress can find the running task. Force play is switched on here and cleared
	 * again in onNewIntent and onDestroy.
	 */
	private void readIntentExtras() {
		Intent intent = getIntent();
		if (intent != null) {
			previewWidth = intent.getIntExtra("extra_width", 0);
			previewHeight = intent.getIntExtra("extra_height", 0);
			themeInfoId = intent.getStringExtra("extra_themeinfo");
			int downloadId = intent.getIntExtra("extra_downloadid", 0);
			themeInfo = ThemeManager.getInstance().findThemeById(themeInfoId);
			if (themeInfo != null) {
				themeInfo.setDownloadId(downloadId);
				themeInfo.setForcePlay(true);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The slide-in's end calls onSlideFinished, which animates the bottom panel and back view
		// into place.
		if (!callActionShown) {
			if (callActionView != null) {
				callActionView.playSlideIn();
			}
			callActionShown = true;
		}
		if (themePreview != null) {
			themePreview.play();
		}
		// applyTheme sets this flag when permissions were missing and the permission screen was
		// opened, so the try-out screen opens once the user comes back here.
		if (openTryPhonePending) {
			openTryPhone();
			openTryPhonePending = false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Playback stops while the screen is paused and restarts in onResume.
		if (themePreview != null) {
			themePreview.stop();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		DownloadDispatcher.getInstance().addListener(this);
		// A download that completed while this screen was stopped reached no listener, so the
		// screen is brought up to date from the file on disk.
		if (themeInfo != null && !themeDownloaded && isThemeDownloaded()) {
			refreshTheme();
		}

		// This receiver is registered in onStart and removed in onStop, so the preview reacts to
		// call events only while the screen is started.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.lorleria.phone.intent.action.SHOW_INCALL_VIEW");
		filter.addAction("com.lorleria.phone.intent.action.HIDE_INCALL_VIEW");
		registerReceiver(inCallReceiver, filter);
	}

	@Override
	protected void onStop() {
		super.onStop();
		DownloadDispatcher.getInstance().removeListener(this);
		// unregisterReceiver throws if the receiver is not registered, and that failure is ignored
		// here.
		try {
			unregisterReceiver(inCallReceiver);
		} catch (Exception e) {
			// no-op
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// The new intent replaces the old one so that readIntentExtras reads the new theme; the
		// views are reused, not rebuilt.
		setIntent(intent);
		// The previous theme is no longer previewed here, so its force play is cleared.
		if (themeInfo != null) {
			themeInfo.setForcePlay(false);
		}
		readIntentExtras();
		refreshTheme();
	}

	@SuppressWarnings("deprecation")
	private void initViews() {
		timeText = findViewById(R.id.tvTime);
		weekText = findViewById(R.id.tvWeek);
		dayText = findViewById(R.id.tvDay);
		callingView = findViewById(R.id.rlCallingView);
		wallpaperLayout = findViewById(R.id.linWallpaper);

		themePreview = findViewById(R.id.call_theme_preview);
		callActionView = findViewById(R.id.call_action_view);
		bottomLayout = findViewById(R.id.bottom_layout);
		wallBottomLayout=findViewById(R.id.linWallBottom);

		// The call-action view is embedded in the preview rather than filling the screen.
		callActionView.setFullScreenCallActionView(false);

		progressBar = findViewById(R.id.progress_bar);
		// The scale is 0 to 100 because updateDownloadProgress feeds it percentages.
		progressBar.setMax(100);

		applyThemeButton = findViewById(R.id.apply_cur_theme);
		contactsButton = findViewById(R.id.btn_contacts);

		applyThemeButton.setOnClickListener(this);
		contactsButton.setOnClickListener(this);
		callActionView.setOnAnimationListener(this);
		callActionView.setOnClickListener(this);

		downloadLayout = findViewById(R.id.download_layout);
		downPercentText = findViewById(R.id.down_percent);
		backView = findViewById(R.id.backview);
		backView.setOnClickListener(this);
		findViewById(R.id.applyWallpaper).setOnClickListener(this);
		adBannerLayout = findViewById(R.id.ad_banner_layout);

		incallView = findViewById(R.id.incall_view);
		incallView.setClickable(true);

		bindTouchListeners();

		initAnimations();

		// 提示新手教程
		if (UiConfigManager.getInstance(this).isGuideShown() && !AppUtils.getBoolean(getApplicationContext(), "apply_first_open")) {
			// The stored flag is set before the guide is drawn, so the guide is not shown again
			// while that flag stays true. Clearing firstOpenPending lets applyTheme open the
			// try-out screen and keeps the apply button enabled.
			firstOpenPending = false;
			AppUtils.putBoolean(getApplicationContext(), "apply_first_open", true);
			showGuide();
		}

		// animateLayoutsIn returns early once the guide has been shown, so here the panel and back
		// button are made visible at once.
		if (guideShown) {
			bottomLayout.setVisibility(View.VISIBLE);
			wallBottomLayout.setVisibility(View.VISIBLE);
			backView.setVisibility(View.VISIBLE);
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	private void bindTouchListeners() {
		// onTouch returns true, so these two views consume every touch they receive.
		incallView.setOnTouchListener(this);
		callActionView.setOnTouchListener(this);
	}

	private void openTryPhone() {
		Intent intent = new Intent(this, TryPhoneActivity.class);
		startActivity(intent);
	}

	// 绘制新手引导
	public void showGuide() {
		// The guide has two steps, anchored on the apply button. Tapping it applies the theme,
		// just as the button does.
		AnalyticsManager.getInstance(this).trackEvent("ThemePreviewGuideShow");
		List<GuideStep> steps = new ArrayList<GuideStep>();
		steps.add(new ApplyGuideStep());
		steps.add(new TextGuideStep());
		GuideOverlay.GuideListener guideListener = new GuideOverlay.GuideListener() {
			@Override
			public void onGuideClick() {
				applyTheme();
				AnalyticsManager.getInstance(getApplicationContext()).trackEvent("ThemePreviewGuideClick");
			}
		};
		GuideOverlay.show(this, guideListener, applyThemeButton, steps);
		guideShown = true;
	}

	private void initAnimations() {
		// A tension of 1.0 gives a small bounce past the end position on the 400 ms entry
		// animations. The 200 ms exit animations speed up as they leave.
		OvershootInterpolator interpolator = new OvershootInterpolator(1.0f);
		AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();

		// ---------- bottom layout animation
		applyBottomInAnim = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.8f, Animation.RELATIVE_TO_SELF, 0.0f);
		applyBottomInAnim.setInterpolator(interpolator);
		applyBottomInAnim.setDuration(400);

		applyBottomOutAnim = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.8f);
		applyBottomOutAnim.setInterpolator(accelerateInterpolator);
		applyBottomOutAnim.setDuration(200);

		// ---------- backview animation
		backViewInAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f);
		backViewInAnim.setInterpolator(interpolator);
		backViewInAnim.setDuration(400);

		backViewOutAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
				Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f);
		backViewOutAnim.setInterpolator(accelerateInterpolator);
		backViewOutAnim.setDuration(200);
	}

	private void toggleBottomPanel() {
		if (bottomLayout == null || backView == null || wallBottomLayout==null) {
			return;
		}

		// The back view's visibility stands for the state of the whole panel, so the bottom
		// layouts are assumed to match it.
		if (backView.getVisibility() == View.VISIBLE) {
			hideBottomPanel();
		} else {
			showBottomPanel();
		}
	}

	private void hideBottomPanel() {
		// 下载中 禁止隐藏
		if (AppUtils.isDownloading(themeInfo.getUrl(), themeInfo.getFilePath())) {
			return;
		}

		backView.startAnimation(backViewOutAnim);
		backViewOutAnim.setAnimationListener(new AnimationListenerAdapter() {
			@Override
			public void onAnimationEnd(Animation animation) {
				backView.setVisibility(View.INVISIBLE);
			}
		});

		// One animation object drives both bottom layouts, and its single listener hides both of
		// them when it ends.
		applyBottomOutAnim.setAnimationListener(new AnimationListenerAdapter() {
			@Override
			public void onAnimationEnd(Animation animation) {
				bottomLayout.setVisibility(View.INVISIBLE);
				wallBottomLayout.setVisibility(View.INVISIBLE);
			}
		});

		bottomLayout.startAnimation(applyBottomOutAnim);
		wallBottomLayout.startAnimation(applyBottomOutAnim);
	}

	private void showBottomPanel() {
		// Unlike hiding, showing is allowed during a download. Each call replaces the animation's
		// listener, because an Animation holds only one.
		backViewInAnim.setAnimationListener(new AnimationListenerAdapter() {
			@Override
			public void onAnimationEnd(Animation animation) {
				backView.setVisibility(View.VISIBLE);
			}
		});
		backView.startAnimation(backViewInAnim);

		applyBottomInAnim.setAnimationListener(new AnimationListenerAdapter() {
			@Override
			public void onAnimationEnd(Animation animation) {
				bottomLayout.setVisibility(View.VISIBLE);
				wallBottomLayout.setVisibility(View.VISIBLE);
			}
		});

		bottomLayout.startAnimation(applyBottomInAnim);
		wallBottomLayout.startAnimation(applyBottomInAnim);
	}

	// 动画显示底部布局和返回按钮
	public void showLayoutsAnimated() {
		// Called when the call-action slide-in ends.
		animateLayoutsIn(true);
	}

	private void animateLayoutsIn(boolean animateBackView) {
		// After the guide, the layouts were already made visible in initViews.
		if (guideShown) {
			return;
		}

		// The layouts are hidden first, so they appear only through the animation and become
		// visible when it ends.
		bottomLayout.setVisibility(View.INVISIBLE);
		wallBottomLayout.setVisibility(View.INVISIBLE);
		applyBottomInAnim.setAnimationListener(new AnimationListenerAdapter() {
			@Override
			public void onAnimationEnd(Animation animation) {
				bottomLayout.setVisibility(View.VISIBLE);
				wallBottomLayout.setVisibility(View.VISIBLE);
			}
		});
		bottomLayout.startAnimation(applyBottomInAnim);
		wallBottomLayout.startAnimation(applyBottomInAnim);

		// onTaskCompleted passes false, which leaves the back view as it is.
		if (animateBackView) {
			backView.setVisibility(View.INVISIBLE);
			backViewInAnim.setAnimationListener(new AnimationListenerAdapter() {
				@Override
				public void onAnimationEnd(Animation animation) {
					backView.setVisibility(View.VISIBLE);
				}
			});

			backView.startAnimation(backViewInAnim);
		}
	}

	private void applyTextSizes() {
		TextView numberTextView = findViewById(R.id.caller_number);
		TextView nameTextView = findViewById(R.id.caller_name);
		// getDimension already returns pixels, so the pixel unit keeps the size from being scaled
		// a second time.
		numberTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getResources().getDimension(R.dimen.cfcp_textsize_preview_number));
		nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getResources().getDimension(R.dimen.cfcp_textsize_preview_name));
	}

	private void refreshTheme() {
		if (themeInfo != null) {
			// Cached so that onStart can tell whether the file appeared on disk while the screen
			// was stopped.
			themeDownloaded = isThemeDownloaded();
			themePreview.setTheme(themeInfo);
			callActionView.setTheme(themeInfo);

			// The preview and the call-action animation auto-run only once the theme file is on
			// disk.
			themePreview.setAutoRun(themeDownloaded);
			callActionView.setAutoRun(themeDownloaded);

			dayText.setText(AppUtils.getDayText());
			weekText.setText(AppUtils.getWeekText());
			timeText.setText(AppUtils.getTimeText());

			themePreview.setPreviewType(ThemePreview.PreviewType.PREVIEW);
			setApplyButtonsVisible(themeInfo.isLocked() && !themeDownloaded);
			updateApplyButton();
			// Progress, the download and the cover all depend on the themeInfo that was just set,
			// so these calls come last.
			startDownloadIfNeeded();
			loadCoverImage();
		} else {
			finish();
		}
	}

	/**
	 * Makes the call-action view and the grandparent containers of both buttons visible; a failing
	 * cast or missing parent is ignored.
	 */
	private void setApplyButtonsVisible(boolean hideAll) {
		callActionView.setVisibility(View.VISIBLE);

		try {
			((View) applyThemeButton.getParent().getParent()).setVisibility(View.VISIBLE);
			((View) contactsButton.getParent().getParent()).setVisibility(View.VISIBLE);
		} catch (Exception e) {
			// no-op
		}
	}

	private void loadCoverImage() {
		applyTextSizes();
		previewWidth = 0;
		previewHeight = 0;
		String url = themeInfo.getCoverUrl();
		// 屏幕宽高
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// 预览图
		ImageView coverImageView = themePreview.getCoverView();
		// 默认为屏幕宽高的一半
		if (previewWidth == 0) {
			// Half the screen in each dimension; for example, a 1080×2340 screen loads the cover
			// at 540×1170, with a placeholder shown while it loads.
			previewWidth = metrics.widthPixels / 2;
		}
		if (previewHeight == 0) {
			previewHeight = metrics.heightPixels / 2;
		}
		Logger.log("colorcall", "mW : " + previewWidth + " , " + "mH : " + previewHeight);
		ImageLoader.getInstance().loadImage(coverImageView, url, ThemeManager.getInstance().getHeaders(), previewWidth,
				previewHeight, R.drawable.theme_loading_holder);
	}

	private void updateApplyButton() {
		// 未下载时 显示下载进度布局
		boolean isDownloaded = isThemeDownloaded();
		downloadLayout.setVisibility(isDownloaded ? View.GONE : View.VISIBLE);

		applyThemeButton.setText(getString(R.string.cfcp_apply_theme));
		applyThemeButton.setVisibility(isDownloaded ? View.VISIBLE : View.GONE);
	    contactsButton.setVisibility(isDownloaded ? View.VISIBLE : View.GONE);
		try {
	      ((View) applyThemeButton.getParent()).setVisibility(isDownloaded ? View.VISIBLE : View.GONE);
		} catch (Exception e) {
			// no-op
		}

		// After the guide, the button is always enabled. Otherwise it is greyed out and labelled
		// as the current theme when this theme is already selected.
		if (!firstOpenPending) {
			applyThemeButton.setEnabled(true);
			applyThemeButton.setText(R.string.cfcp_apply_theme);
		} else {
			// 已是当前主题时 应用按钮置灰并显示"当前主题"
			applyThemeButton.setEnabled(!themeInfo.isSelected());
			applyThemeButton.setText(themeInfo.isSelected() ? R.string.cfcp_current_theme : R.string.cfcp_apply_theme);
		}
		if (isDownloaded){
			Logger.log("colorcall","autorun show");
		}
	}

	private void startDownloadIfNeeded() {
		// There are three cases: if the file exists, nothing happens; if a download is already
		// running, only its progress is shown; otherwise a new download starts.
		if (!isThemeDownloaded()) {
			if (!AppUtils.isDownloading(themeInfo.getUrl(), themeInfo.getFilePath())) {
				startDownload();
			} else {
				updateDownloadProgress();
			}
		}
	}

	private void startDownload() {
		AnalyticsManager.getInstance(this).trackEvent("ThemeDownloadStart");
		String url = themeInfo.getUrl();
		String filePath = themeInfo.getFilePath();
		// Any request headers from ThemeManager are copied onto the download. Its listener is the
		// dispatcher, which passes events on to the registered screens.
		BaseDownloadTask downloadTask = FileDownloader.getImpl().create(url);
		Map<String, String> headers = ThemeManager.getInstance().getHeaders();
		if (headers != null && !headers.isEmpty()) {
			for (String name : headers.keySet()) {
				downloadTask.addHeader(name, headers.get(name));
			}
		}
		downloadTask.setPath(filePath).setListener(DownloadDispatcher.getInstance()).start();
		// The task id is kept so that progress can be looked up later by id.
		themeInfo.setDownloadId(downloadTask.getId());
	}

	/**
	 * Set by refreshTheme and onTaskCompleted; onStart compares it with the disk.
	 */
	private boolean themeDownloaded=false;
	private boolean isThemeDownloaded() {
		try {
			// Only the file's existence is checked. Any exception, such as a null path passed to
			// File, counts as not downloaded.
			File file = new File(themeInfo.getFilePath());
			return file.exists();
		} catch (Exception e) {
			return false;
		}
	}

	// 根据fileDownloader中获取的downloadId得到下载百分比 设置给progressBar
	private void updateDownloadProgress() {
		int downloadId = themeInfo.getDownloadId();
		// With no id recorded, the id is derived from the URL and path the way FileDownloader
		// derives task ids, so it matches a task started elsewhere for the same file.
		if (downloadId == 0) {
			downloadId = FileDownloadUtils.generateId(themeInfo.getUrl(), themeInfo.getFilePath());
			themeInfo.setDownloadId(downloadId);
		}
		// The percentage fills both the bar and the formatted label.
		int percent = AppUtils.getProgress(downloadId);
		progressBar.setProgress(percent);
		downPercentText.setText(getResources().getString(R.string.cfcp_theme_loading, percent));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (themeInfo != null) {
			// Force play was switched on by readIntentExtras for the previewed theme and is
			// switched off here.
			themeInfo.setForcePlay(false);
		}
		if (themePreview != null) {
			themePreview.release();
		}
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	public void onBackPressed() {
		handleBack();
	}

	private void handleBack() {
		// The preview stops before the default back handling closes the screen.
		if (themePreview != null) {
			themePreview.stop();
		}
		super.onBackPressed();
	}

	@Override
	public void onTaskProgress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
		// The dispatcher passes on every task's events, so only events for this theme's URL are
		// handled. Progress is read back by download id rather than from the byte counts.
		if (!task.getUrl().equals(themeInfo.getUrl())) {
			return;
		}

		updateDownloadProgress();
	}

	@Override
	public void onTaskBegin(BaseDownloadTask task) {
		if (!task.getUrl().equals(themeInfo.getUrl())) {
			return;
		}
		// A new download starts the bar and label from 0%.
		progressBar.setProgress(0);
		downPercentText.setText(getResources().getString(R.string.cfcp_theme_loading, 0));
	}

	@Override
	public void onTaskPaused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
		if (!task.getUrl().equals(themeInfo.getUrl())) {
			return;
		}
        // A paused download keeps showing its last percentage.
        updateDownloadProgress();
	}

	@Override
	public void onTaskCompleted(BaseDownloadTask task) {
		if (!task.getUrl().equals(themeInfo.getUrl())) {
			return;
		}

		themePreview.setTheme(themeInfo);
		themePreview.setAutoRun(true);
		callActionView.setAutoRun(true);

		// Marking the theme as downloaded keeps onStart from calling refreshTheme again for this
		// file.
		themeDownloaded = true;

		downloadLayout.setVisibility(View.GONE);
		applyThemeButton.setText(getString(R.string.cfcp_apply_theme));
		applyThemeButton.setVisibility(View.VISIBLE);
		contactsButton.setVisibility(View.VISIBLE);
		try {
			((View) applyThemeButton.getParent()).setVisibility(View.VISIBLE);
			((View) contactsButton.getParent()).setVisibility(View.VISIBLE);
		} catch (Exception e) {
			// no-op
		}
		// The bottom layouts slide in, while the back view keeps its current state.
		animateLayoutsIn(false);
		Logger.log("colorcall", "down complete show");
	}

	public void applyTheme() {
		ThemeManager.getInstance().setCurrentTheme(themeInfo);

		// isSelected is read after setCurrentTheme, so the button turns into the greyed "current
		// theme" state if ThemeManager marks the theme as selected.
		applyThemeButton.setEnabled(!themeInfo.isSelected());
		applyThemeButton.setText(themeInfo.isSelected() ? R.string.cfcp_current_theme : R.string.cfcp_apply_theme);

		AnalyticsManager.getInstance(this).trackEventWithParam("ThemeApplySuccess", themeInfo.getName());
		TrackerStub.logEventWithParam("ThemeApplySuccess", themeInfo.getName());

		AppUtils.canDrawOverlays(this);

		// 权限齐全时提示应用主题成功；否则打开权限申请界面
		if (hasContactsPermission() && hasPhoneStatePermission() && hasOverlayPermission() && hasCallLogPermission()) {
			// The first confirmed apply shows only the rating dialog, with no toast or try-out
			// screen; later applies show the toast and, after the guide, the try-out screen.
			if (!AppUtils.getBoolean(this, "first_apply_theme", false)){
				AppUtils.putBoolean(this, "first_apply_theme", true);
				new RatingDialogFragment().showRatingDialog(getSupportFragmentManager(), new RatingDialogFragment.RatingDismissListener() {
					@Override
					public void onDismissed() {

					}
				});
			} else {
				if (!firstOpenPending) {
					openTryPhone();
				}

				Toast toast = Toast.makeText(this, R.string.cfcp_apply_theme_success, Toast.LENGTH_SHORT);
				// The toast is centred, shifted 120 dp down.
				toast.setGravity(Gravity.CENTER, 0, AppUtils.dpToPx(this, 120.0f));
				toast.show();
			}
		} else {
			// 非首次打开时，回到本界面后再打开试用界面
			if (!firstOpenPending) {
				openTryPhonePending = true;
			}
			startPermissionDialog();
		}
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.apply_cur_theme) {
			applyTheme();
		} else if (view.getId() == R.id.backview) {
			if (backLocked == 0) {
				handleBack();
			}
		} else if (view.getId() == R.id.btn_contacts) {
			// The contact picker is opened only once READ_CONTACTS is granted; otherwise the
			// permission screen opens.
			if (!hasContactsPermission()) {
				startPermissionDialog();
			} else {
				pickContacts();
			}
		} else if (view.getId() == R.id.incall_view) {
			toggleBottomPanel();
		}
	}

	// 启动权限请求dialog
	private void startPermissionDialog() {
		// If the permission screen cannot be started, the failure is ignored.
		try {
			Intent i = new Intent(this, PermissionDialogActivity.class);
			startActivity(i);
		} catch (Exception e) {
			// no-op
		}
	}

	@Override
	public void onSlideFinished() {
		// CallActionView calls this when its slide-in ends.
		showLayoutsAnimated();
	}

	private float touchDownX;
	private float touchDownY;
	private float touchX;
	private float touchY;
	/**
	 * Time of the last touch-up, which onTouch uses to drop rapid repeated taps.
	 */
	private long lastClickTime;

	// 抬起时切换底部布局，200ms内的重复点击忽略
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		switch (motionEvent.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touchDownX = motionEvent.getX();
				touchDownY = motionEvent.getY();
				touchX = touchDownX;
				touchY = touchDownY;
				break;
			case MotionEvent.ACTION_MOVE:
				touchX = motionEvent.getX();
				touchY = motionEvent.getY();
				break;
			case MotionEvent.ACTION_UP:
				// Every ignored tap also moves the mark. For example, touch-ups at 1000, 1150 and
				// 1300 ms toggle only once, because each later tap lands within 200 ms of the
				// previous one.
				if (System.currentTimeMillis() - lastClickTime < 200) {
					lastClickTime = System.currentTimeMillis();
					break;
				}
				lastClickTime = System.currentTimeMillis();
				toggleBottomPanel();
				break;
			default:
				break;
		}
		return true;
	}

	/**
	 * Gives empty defaults, so the anonymous listeners above need to override only onAnimationEnd.
	 */
	public static abstract class AnimationListenerAdapter implements Animation.AnimationListener {
		@Override
		public void onAnimationEnd(Animation animation) {
			// no-op
		}

		@Override
		public void onAnimationStart(Animation animation) {
			// no-op
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			// no-op
		}
	}

	/**
	 * 监听 有来电 -> 停止预览
	 * 无来电 -> 播放预览
	 */
	private BroadcastReceiver inCallReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}
			// Only two actions are registered, so any action other than SHOW is the hide action
			// and restarts playback.
			if ("com.lorleria.phone.intent.action.SHOW_INCALL_VIEW".equals(intent.getAction())) {
				if (themePreview != null) {
					themePreview.stop();
				}
			} else {
				if (themePreview != null) {
					themePreview.play();
				}
			}
		}
	};

	private boolean hasPhoneStatePermission() {
		return AppUtils.hasPermission(this, Manifest.permission.READ_PHONE_STATE);
	}


	private boolean hasContactsPermission() {
		return AppUtils.hasPermission(this, Manifest.permission.READ_CONTACTS);
	}

	private boolean hasCallLogPermission() {
		return AppUtils.hasPermission(this, Manifest.permission.READ_CALL_LOG);
	}

	private boolean hasOverlayPermission() {
		// The overlay permission is checked through AppUtils.canDrawOverlays rather than as a
		// manifest permission.
		return AppUtils.canDrawOverlays(this);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1000 matches the one pickContacts uses. A cancelled or empty pick leaves
		// the stored assignments unchanged.
		if (requestCode == 1000 && resultCode == RESULT_OK) {
			List<ContactResult> results = MultiContactPicker.obtainResult(data);
			String display = "";
			if (results != null && results.size() > 0) {
				Map<String, String> contactsInfo = new HashMap<String, String>();
				String[] numbers = new String[results.size()];
				for (int i = 0; i < results.size(); i++) {
					display += results.get(i).getContactID() + " ";
					// Each picked contact is keyed by its contact id and mapped to this theme
					// id. A repeated key just overwrites the same entry.
					contactsInfo.put(results.get(i).getContactID(), themeInfoId);
					numbers[i] = results.get(i).getContactID();
				}
				// The stored assignments are replaced in three steps. First, every contact of this
				// theme is cleared; next, the picked contacts are cleared from any theme; finally,
				// the picked contacts are saved to this theme. For example, if theme T had A and B
				// and the user picks B and C, then A is left unassigned and B and C map to T.
				ThemeDao.getInstance().deleteContact(themeInfoId);
				ThemeDao.getInstance().deleteContacts(numbers);
				ThemeDao.getInstance().saveContacts(contactsInfo);
			}
		}
	}

	private void pickContacts(){
        // The map's keys are the contact ids already assigned to this theme, and they are
        // pre-selected in the picker.
        Map<String, String> map = ThemeDao.getInstance().getContactThemes(themeInfoId);
        String[] ids = null;
        if (map != null && map.size() > 0) {
            ids=new String[map.size()];
            int i=0;
            for(String key:map.keySet()){
                ids[i]= key;
                i++;
            }
        }
        MultiContactPicker.Builder builder=new MultiContactPicker.Builder(PreviewDetail2Activity.this);
        if(ids!=null){
            builder.setSelectedContacts(ids);
        }
        // The result comes back to onActivityResult under request code 1000.
        builder.showPickerForResult(1000);
    }

}
