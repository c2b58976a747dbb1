/*
 * Shows a full preview of one call-screen theme, downloads its media when the file is missing, and
 * lets the user apply it. onCreate reads the theme from the intent, binds the views, and
 * refreshPreview then picks between the playing preview with an apply button and a download panel
 * with progress. Download events reach it through DownloadDispatcher between onStart and onStop
 * and are filtered by the theme's URL. The player follows the lifecycle and in-call broadcasts,
 * and a one-time guide flow changes how applying behaves, later opening TryPhoneActivity.
 */
package com.lorleria.phone.act;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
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
import com.lorleria.phone.callui.ThemeManager;
import com.lorleria.phone.callui.UiConfigManager;
import com.lorleria.phone.analytics.AnalyticsManager;
import com.lorleria.phone.contact.DownloadDispatcher;
import com.lorleria.phone.contact.ImageLoader;
import com.lorleria.phone.guide.ApplyGuideStep;
import com.lorleria.phone.guide.GuideOverlay;
import com.lorleria.phone.guide.GuideStep;
import com.lorleria.phone.guide.TextGuideStep;
import com.lorleria.phone.util.AppUtils;
import com.lorleria.phone.util.Logger;
import com.lorleria.phone.model2.ThemeInfo;
import com.lorleria.phone.view.CallActionView;
import com.lorleria.phone.view.CallThemePreview;
import com.xsldx.shining.phone.flash.call.screen.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class PreviewDetailActivity extends BaseFragActivity implements View.OnClickListener,
        DownloadDispatcher.DownloadListener,
        CallActionView.AnimationEndListener {

    /**
     * Looked up from ThemeManager by the id in the intent; when it is null, refreshPreview
     * finishes the activity.
     */
    private ThemeInfo themeInfo;
    private CallThemePreview themePreview;
    private ProgressBar progressBar;
    private TextView applyButton = null;
    private View downloadLayout;
    private TextView downPercentText;
    private CallActionView callActionView;
    private View bottomLayout;
    private View backView;
    private RelativeLayout adBannerLayout;
    /**
     * The four slide animations are built once in initAnimations and reused. Each show or hide
     * call replaces the animation's listener, so only the most recently set end callback runs.
     */
    private Animation backViewSlideIn = null;
    private Animation backViewSlideOut = null;
    private TranslateAnimation bottomSlideIn;
    private TranslateAnimation bottomSlideOut;
    private View lockPreviewLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cfcp_theme_preview_layout);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            exitFullscreen();
        } else {
            enterFullscreen();
        }

        // Views must be bound by initViews before refreshPreview writes into them. initViews also
        // settles normalFlow through the guide check, so updateApplyButton reads the final value.
        loadIntentExtras();
        initViews();

        refreshPreview();

        if (themeInfo == null) {
            finish();
        }
    }

    public void enterFullscreen() {
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public void exitFullscreen() {
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private void loadIntentExtras() {
        Intent intent = this.getIntent();
        if (intent != null) {
            extraWidth = intent.getIntExtra("extra_width", 0);
            extraHeight = intent.getIntExtra("extra_height", 0);
            themeInfoKey = intent.getStringExtra("extra_themeinfo");
            // 0 means no id was passed; updateDownloadProgress then derives the id from the URL
            // and file path.
            int themeDownloadId = intent.getIntExtra("extra_downloadid", 0);
            themeInfo = ThemeManager.getInstance().findThemeById(themeInfoKey);
            if (themeInfo != null) {
                themeInfo.setDownloadId(themeDownloadId);
                // Force play stays on while this screen previews the theme and is cleared in
                // onNewIntent and onDestroy.
                themeInfo.setForcePlay(true);
            }
        }
    }

    /**
     * Limits the entrance effects to the first resume, so the call action slide-in and the LED
     * container are not replayed after returning from another screen.
     */
    private boolean firstResumeDone = false;
    @Override
    protected void onResume() {
        super.onResume();
        if (!firstResumeDone) {
            if (null != callActionView ) {
                callActionView.playSlideIn();
            }
            if (themePreview != null)
                themePreview.showLedContainer();
            firstResumeDone = true;
        }
        // Runs on every resume, including the first, and resumes playback (the view's
        // onAnswer).
        if (themePreview != null) {
            themePreview.resumePlayer();
        }

        // Set by applyTheme in the guide flow when a permission dialog was opened, so the
        // try-phone screen opens once, after the user comes back from that dialog.
        if (openTryPhoneOnResume) {
            openTryPhone();
            openTryPhoneOnResume = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (themePreview != null) {
            themePreview.stopPlayer();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Paired with removeListener in onStop, so progress callbacks only reach this screen while
        // it is started.
        DownloadDispatcher.getInstance().addListener(this);
        // A download that completed while this screen was stopped reached no listener, so the
        // screen is brought up to date from the file on disk.
        if (themeInfo != null && downloadLayout.getVisibility() == View.VISIBLE && isThemeDownloaded()) {
            refreshPreview();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.lorleria.phone.intent.action.SHOW_INCALL_VIEW");
        filter.addAction("com.lorleria.phone.intent.action.HIDE_INCALL_VIEW");
        // Registered in onStart and unregistered in onStop; the catch there ignores an unregister
        // call that finds the receiver not registered.
        registerReceiver(callViewReceiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();

        DownloadDispatcher.getInstance().removeListener(this);
        try {
            unregisterReceiver(callViewReceiver);
        } catch (Exception ignored) {}
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes getIntent in loadIntentExtras return the new extras instead of the ones
        // that first started the activity.
        setIntent(intent);
        // The previous theme is no longer previewed here, so its force play is cleared.
        if (themeInfo != null) {
            themeInfo.setForcePlay(false);
        }
        loadIntentExtras();
        refreshPreview();
    }

    private void initViews() {
        themePreview = findViewById(R.id.call_theme_preview);
        callActionView = findViewById(R.id.call_action_view);
        bottomLayout = findViewById(R.id.bottom_layout);
        callActionView.setFullScreenCallActionView(false);

        progressBar = findViewById(R.id.progress_bar);
        // Progress uses a 0 to 100 scale, and the text beside the bar shows the same number with a
        // percent sign.
        progressBar.setMax(100);
        applyButton = findViewById(R.id.apply_cur_theme);
        applyButton.setOnClickListener(this);
        callActionView.setOnAnimationListener(this);
        callActionView.setOnClickListener(this);
        downloadLayout = findViewById(R.id.download_layout);
        downPercentText = findViewById(R.id.down_percent);
        backView = findViewById(R.id.backview);
        backView.setOnClickListener(this);
        adBannerLayout = findViewById(R.id.ad_banner_layout);
        lockPreviewLayout = findViewById(R.id.lock_preview_layout);
        findViewById(R.id.unlock_theme_layout).setOnClickListener(this);
        findViewById(R.id.incall_view).setOnClickListener(this);

        initAnimations();

        // The guide runs only if the config enables it and "apply_first_open" is still unset. The
        // flag is written at once, so the guide appears once unless that preference is cleared,
        // and normalFlow becomes false for the rest of this screen.
        if (UiConfigManager.getInstance(this).isGuideShown() && !AppUtils.getBoolean(getApplicationContext(), "apply_first_open")) {
            normalFlow = false;
            AppUtils.putBoolean(getApplicationContext(), "apply_first_open", true);
            showGuide();
        }

        // With the guide up, the controls are shown directly, because animateBottomLayout returns
        // early while guideShown is true.
        if (guideShown) {
            bottomLayout.setVisibility(View.VISIBLE);
            backView.setVisibility(View.VISIBLE);
        }
    }

    private boolean openTryPhoneOnResume = false;
    private void openTryPhone() {
        Intent intent = new Intent(this, TryPhoneActivity.class);
        startActivity(intent);
    }

    /**
     * Builds a two-step guide anchored on the apply button; tapping the guide applies the theme
     * just like the button does. Setting guideShown blocks later slide-ins of the controls.
     */
    public void showGuide() {
        AnalyticsManager.getInstance(this).trackEvent("ThemePreviewGuideShow");
        List<GuideStep> steps = new ArrayList<GuideStep>();
        steps.add(new ApplyGuideStep());
        steps.add(new TextGuideStep());
        GuideOverlay.show(this, new GuideOverlay.GuideListener() {
            @Override
            public void onGuideClick() {
                applyTheme();

                AnalyticsManager.getInstance(getApplicationContext()).
                        trackEvent("ThemePreviewGuideClick");
            }
        }, applyButton, steps);
        guideShown = true;
    }

    private void initAnimations() {
        // Slides the bottom controls up in 200 ms, starting 80% of their own height below their
        // place; bottomSlideOut runs the same path in reverse.
        bottomSlideIn = new TranslateAnimation(Animation.ABSOLUTE, 0,  Animation.ABSOLUTE,  0,
                Animation.RELATIVE_TO_SELF,  0.8f,  Animation.RELATIVE_TO_SELF, 0);
        bottomSlideIn.setDuration(200);

        bottomSlideOut  = new TranslateAnimation(Animation.ABSOLUTE, 0,  Animation.ABSOLUTE,  0,
                Animation.RELATIVE_TO_SELF,  0f,  Animation.RELATIVE_TO_SELF, 0.8f);
        bottomSlideOut.setDuration(200);

        // Slides the back button in from one full width of itself to the left; backViewSlideOut
        // moves it back out the same way.
        backViewSlideIn = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f,
                Animation.RELATIVE_TO_SELF, 0f,Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
        backViewSlideIn.setDuration(200);

        backViewSlideOut = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1f,Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
        backViewSlideOut.setDuration(200);
    }

    /**
     * Tapping the call action view or the in-call view flips the controls between shown and
     * hidden.
     */
    private void toggleBottomLayout() {
        if (bottomLayout == null || backView == null) {
            return;
        }
        if (bottomLayout.getVisibility() == View.VISIBLE) {
            hideBottomLayout();
        } else {
            showBottomLayoutAnimated();
        }
    }

    private void hideBottomLayout() {
        // Keep the controls visible while the theme is downloading
        if (AppUtils.isDownloading(themeInfo.getUrl(), themeInfo.getFilePath())) {
            return;
        }

        // A TranslateAnimation does not keep its end position, so the end listener sets the view
        // INVISIBLE. Without it the view would jump back into place after sliding out.
        backView.startAnimation(backViewSlideOut);
        backViewSlideOut.setAnimationListener(new AnimationListenerAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                backView.setVisibility(View.INVISIBLE);
            }
        });
        bottomLayout.startAnimation(bottomSlideOut);
        bottomSlideOut.setAnimationListener(new AnimationListenerAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                bottomLayout.setVisibility(View.INVISIBLE);
            }
        });
    }

    private void showBottomLayoutAnimated() {
        // The end listeners leave both views VISIBLE at their resting place once the slide-in
        // finishes.
        backView.startAnimation(backViewSlideIn);
        backViewSlideIn.setAnimationListener(new AnimationListenerAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                backView.setVisibility(View.VISIBLE);
            }
        });
        bottomLayout.startAnimation(bottomSlideIn);
        bottomSlideIn.setAnimationListener(new AnimationListenerAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                bottomLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    public void showBottomLayout() {
        animateBottomLayout(true);
    }

    /**
     * Used after the call action slide-in, with the back button, and after a download completes,
     * without it. Each view is set INVISIBLE before its slide starts and becomes VISIBLE when the
     * slide ends. Nothing runs while the guide is shown.
     */
    private void animateBottomLayout(final boolean showBackView) {
        if (guideShown) {
            return;
        }
        bottomLayout.setVisibility(View.INVISIBLE);
        bottomSlideIn.setAnimationListener(new AnimationListenerAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                bottomLayout.setVisibility(View.VISIBLE);
            }
        });
        bottomLayout.startAnimation(bottomSlideIn);

        if (showBackView) {
            backView.setVisibility(View.INVISIBLE);
            backViewSlideIn.setAnimationListener(new AnimationListenerAdapter() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    backView.setVisibility(View.VISIBLE);
                }
            });
            backView.startAnimation(backViewSlideIn);
        }
    }

    private void adjustCallerTextSize() {
        // getDimension already returns pixels scaled for the display, so COMPLEX_UNIT_PX applies
        // them without scaling a second time.
        TextView callerNumber = themePreview.findViewById(R.id.caller_number);
        TextView callerName = themePreview.findViewById(R.id.caller_name);

        callerNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.cfcp_textsize_preview_number));
        callerName.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.cfcp_textsize_preview_name));
    }

    private int extraWidth = 0;
    private int extraHeight = 0;
    private String themeInfoKey;
    private Set<String> downloadedThemes = new HashSet<String>();
    private boolean normalFlow = true;
    private boolean guideShown = false;

    /**
     * Rebuilds the screen from themeInfo. Both views get the theme and run automatically only when
     * the file is on disk. Then the button state, a download start or progress display, and the
     * cover image follow.
     */
    private void refreshPreview() {
        if (themeInfo != null) {
            boolean downloaded = isThemeDownloaded();
            themePreview.setTheme(themeInfo);
            callActionView.setTheme(themeInfo);
            themePreview.setAutoRun(downloaded);
            callActionView.setAutoRun(downloaded);
            themePreview.setPreviewType(CallThemePreview.PreviewType.PREVIEW);

            showCallerViews(false);

            updateApplyButton();
            handleThemeState();

            loadCoverImage();
        } else {
            finish();
        }
    }

    /**
     * Shows the caller number, name, avatar and call action view and hides the lock overlay. The
     * apply button's grandparent container is shown too; an exception there, such as from a
     * missing parent, is ignored.
     */
    private void showCallerViews(boolean flag) {
        TextView callerNumber = themePreview.findViewById(R.id.caller_number);
        TextView callerName = themePreview.findViewById(R.id.caller_name);
        View callerAvatar = themePreview.findViewById(R.id.caller_avatar);

        callActionView.setVisibility(View.VISIBLE);
        callerNumber.setVisibility(View.VISIBLE);
        callerName.setVisibility(View.VISIBLE);
        callerAvatar.setVisibility(View.VISIBLE);
        lockPreviewLayout.setVisibility(View.GONE);

        try {
            ((View) applyButton.getParent().getParent()).setVisibility(View.VISIBLE);
        } catch (Exception ignored) {}
    }

    /**
     * The cover is requested at half the screen size, e.g. 540 by 1170 pixels on a 1080 by 2340
     * display, with the theme headers and a placeholder shown while it loads.
     */
    private void loadCoverImage() {
        adjustCallerTextSize();
        extraWidth = 0;
        extraHeight = 0;
        String coverUrl = themeInfo.getCoverUrl();

        DisplayMetrics dm = this.getResources().getDisplayMetrics();
        ImageView themeIv = themePreview.getCoverView();

        if (extraWidth == 0) {
            extraWidth = dm.widthPixels / 2;
        }
        if (extraHeight == 0) {
            extraHeight = dm.heightPixels / 2;
        }

        Logger.debug("colorcall", "mW : " + extraWidth + " , mH : " + extraHeight);
        ImageLoader.getInstance().loadImage(themeIv, coverUrl, ThemeManager.getInstance().getHeaders(),
                extraWidth, extraHeight, R.drawable.theme_loading_holder);
    }

    /**
     * When downloaded, the download panel is hidden and the apply button and its parent are shown;
     * otherwise the reverse. In the guide flow the button is always enabled with the apply label.
     * Otherwise an already selected theme gets a disabled button labelled as the current theme.
     */
    private void updateApplyButton() {
        boolean downloaded = isThemeDownloaded();
        downloadLayout.setVisibility(downloaded ? View.GONE : View.VISIBLE);
        applyButton.setText(getString(R.string.cfcp_apply_theme));
        applyButton.setVisibility(downloaded ? View.VISIBLE : View.GONE);
        try {
            ((View) applyButton.getParent()).setVisibility(downloaded ? View.VISIBLE : View.GONE);
        } catch (Exception ignored) {}
        if (!normalFlow) {
            applyButton.setEnabled(true);
            applyButton.setText(R.string.cfcp_apply_theme);
        } else {
            applyButton.setEnabled(!themeInfo.isSelected());
            applyButton.setText(themeInfo.isSelected() ? R.string.cfcp_current_theme : R.string.cfcp_apply_theme);
        }
        if (downloaded) {
            Logger.debug("colorcall", "autorun show");
        }
    }

    /**
     * Starts a new download only when none is running for this URL and path. A running one, e.g.
     * one started before the screen was reopened, only has its progress shown.
     */
    private void handleThemeState() {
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
        String path = themeInfo.getFilePath();

        // Headers from ThemeManager are copied onto the request; a null or empty map adds none.
        BaseDownloadTask task = FileDownloader.getImpl().create(url);
        Map<String, String> headers = ThemeManager.getInstance().getHeaders();
        if (headers != null && !headers.isEmpty()) {
            for (String key : headers.keySet()) {
                task.addHeader(key, headers.get(key));
            }
        }
        // Events go to the shared DownloadDispatcher, which this activity listens to from onStart.
        // The task id is kept so updateDownloadProgress can look up this task's progress.
        task.setPath(path).setListener(DownloadDispatcher.getInstance()).start();
        themeInfo.setDownloadId(task.getId());
    }

    /**
     * Only the file's existence is checked; any exception while building or checking the path
     * counts as not downloaded.
     */
    private boolean isThemeDownloaded() {
        try {
            File file = new File(themeInfo.getFilePath());
            return file.exists();
        } catch (Exception ignored) {}
        return false;

    }

    private void updateDownloadProgress() {
        // An id of 0 means none was recorded. FileDownloadUtils.generateId rebuilds the id
        // FileDownloader derives from the same URL and path, so a running task is still found. A
        // progress of 42 is shown as "42%".
        int downId = themeInfo.getDownloadId();
        if (downId == 0) {
            downId = FileDownloadUtils.generateId(themeInfo.getUrl(), themeInfo.getFilePath());
            themeInfo.setDownloadId(downId);
        }
        int progress = AppUtils.getProgress(downId);
        progressBar.setProgress(progress);
        downPercentText.setText(String.format(Locale.getDefault(), "%d%%", progress));
    }

    private BroadcastReceiver callViewReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            // A SHOW broadcast stops the player. Any other action, meaning HIDE from the filter,
            // resumes it through resumePlayer.
            if ("com.lorleria.phone.intent.action.SHOW_INCALL_VIEW".equals(intent.getAction())) {
                if (themePreview != null)
                    themePreview.stopPlayer();
            } else {
                if (themePreview != null)
                    themePreview.resumePlayer();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clears the force-play flag set in loadIntentExtras and releases the player.
        if (themeInfo != null) {
            themeInfo.setForcePlay(false);
        }

        if (themePreview != null) {
            themePreview.releasePlayer();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Zero animation resources make the screen close without a transition.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onBackPressed() {
        closePreview();
    }

    /**
     * Stops playback before the default back handling finishes the activity.
     */
    private void closePreview() {
        if (themePreview != null) {
            themePreview.stopPlayer();
        }
        super.onBackPressed();
    }

    @Override
    public void onTaskProgress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
        // The dispatcher delivers events for any download, so here and in the other task callbacks
        // tasks whose URL differs from this theme's are ignored.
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
        progressBar.setProgress(0);
        downPercentText.setText("0%");
    }

    @Override
    public void onTaskPaused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
        if (!task.getUrl().equals(themeInfo.getUrl())) {
            return;
        }
        updateDownloadProgress();
    }

    @Override
    public void onTaskCompleted(BaseDownloadTask task) {
        if (!task.getUrl().equals(themeInfo.getUrl())) {
            return;
        }
        // Puts the screen straight into the downloaded state, as refreshPreview would with the
        // file on disk, then slides the controls in without the back button.
        themePreview.setTheme(themeInfo);
        themePreview.setAutoRun(true);
        callActionView.setAutoRun(true);
        downloadLayout.setVisibility(View.GONE);
        applyButton.setText(getString(R.string.cfcp_apply_theme));
        applyButton.setVisibility(View.VISIBLE);
        try {
            ((View) applyButton.getParent()).setVisibility(View.VISIBLE);
        } catch (Exception ignored) {}
        animateBottomLayout(false);
        Logger.debug("colorcall", "down complete show");
    }

    public void applyTheme() {
        ThemeManager.getInstance().setCurrentTheme(themeInfo);
        // The label is read back from isSelected after setCurrentTheme, so the button shows the
        // current theme and is disabled if the theme is now selected.
        applyButton.setEnabled(!themeInfo.isSelected());
        applyButton.setText(themeInfo.isSelected() ? R.string.cfcp_current_theme : R.string.cfcp_apply_theme);
        Toast.makeText(this, R.string.cfcp_apply_theme_success, Toast.LENGTH_SHORT).show();
        AnalyticsManager.getInstance(this).trackEventWithParam("ThemeApplySuccess", themeInfo.getName());

        // Checks run in order: missing required permissions open the permission dialog, and
        // otherwise missing notification access opens it without the extra. In the guide flow, the
        // try-phone screen opens at once only when both are granted; otherwise it waits for
        // onResume.
        if (!AppUtils.hasRequiredPermissions(this)) {
            if (!normalFlow) {
                openTryPhoneOnResume = true;
            }
            requestNotificationAlert();
        } else if (!AppUtils.hasNotificationAccess(this)) {
            if (!normalFlow) {
                openTryPhoneOnResume = true;
            }
            requestAccess();
        } else if (!normalFlow) {
            openTryPhone();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.apply_cur_theme) {
            applyTheme();
        } else if (v.getId() == R.id.backview) {
            closePreview();
        } else if (v.getId() == R.id.call_action_view || v.getId() == R.id.incall_view) {
            toggleBottomLayout();
        } else if (v.getId() == R.id.unlock_theme_layout) {

        }
    }

    private void requestNotificationAlert() {
        if (!AppUtils.hasRequiredPermissions(this)) {
            Intent intent = new Intent(this, PermissionDialogActivity.class);
            // The extra is passed as false when the required permissions are missing.
            intent.putExtra("extra_notification_alert", false);
            startActivity(intent);
        }
    }

    private void requestAccess() {
        if (!AppUtils.hasNotificationAccess(this)) {
            startActivity(new Intent(this, PermissionDialogActivity.class));
        }
    }

    /**
     * Called when the call action view's slide-in, started on the first resume, ends; the controls
     * then slide in with the back button.
     */
    @Override
    public void onSlideFinished() {
        showBottomLayout();
    }

    /**
     * Empty callbacks, so each listener above overrides only onAnimationEnd.
     */
    public abstract static class AnimationListenerAdapter implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }
}
