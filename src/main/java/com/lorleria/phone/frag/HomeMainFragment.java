/*
 * Shows a two-column grid of call-screen themes with three filter buttons, an optional banner, a
 * permission tip and a one-time guide over the first cell. The filter handler and onThemesUpdated
 * copy a list from ThemeManager into themes, and the inner adapter renders straight from that
 * field, so swapping it and notifying the adapter is how the grid refreshes. Download callbacks
 * map a task's URL to a visible row and update that row's progress ring and icons. onResume and
 * onPause pair up: they play or stop the applied theme's preview, register or unregister the
 * in-call broadcast receiver, and start or stop banner scrolling. The adapter is built in onCreate
 * before initViews checks the "all" button, and it is attached in onActivityCreated after themes
 * is already filled.
 */
package com.lorleria.phone.frag;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloader;
import com.lorleria.phone.App;
import com.lorleria.phone.act.PermissionDialogActivity;
import com.lorleria.phone.act.PreviewDetail2Activity;
import com.lorleria.phone.callui.ThemeManager;
import com.lorleria.phone.callui.UiConfigManager;
import com.lorleria.phone.analytics.AnalyticsManager;
import com.lorleria.phone.analytics.TrackerStub;
import com.lorleria.phone.contact.DownloadDispatcher;
import com.lorleria.phone.contact.ImageLoader;
import com.lorleria.phone.guide.GuideOverlay;
import com.lorleria.phone.guide.GuideStep;
import com.lorleria.phone.guide.LottieGuideStep;
import com.lorleria.phone.util.AppUtils;
import com.lorleria.phone.util.Logger;
import com.lorleria.phone.model2.BannerInfo;
import com.lorleria.phone.model2.ThemeInfo;
import com.lorleria.phone.receiver.IncomingCallReceiver;
import com.lorleria.phone.store.ThemeDao;
import com.lorleria.phone.view.BannerView;
import com.lorleria.phone.view.CallActionView;
import com.lorleria.phone.view.CallThemePreview;
import com.lorleria.phone.view.CircleProgress;
import com.lorleria.phone.view.GridSpacingItemDecoration;
import com.xsldx.shining.phone.flash.call.screen.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Serves as its own listener for the filter buttons, for download events and for ThemeManager's
 * update and change callbacks; the adapter has a separate checkbox listener.
 */
public class HomeMainFragment extends Fragment implements CompoundButton.OnCheckedChangeListener,
        DownloadDispatcher.DownloadListener, ThemeManager.ThemeChangeListener, ThemeManager.ThemeUpdateListener {

    private RecyclerView themeList;
    private RadioButton funnyButton, lovelyButton, allButton;
    private ThemeAdapter adapter;
    // 100 = funny, 101 = lovely, 102 = all
    private int filterType = 102;
    private BannerView bannerView;
    private View notificationTip;
    /**
     * The filtered list behind the adapter; it stays null until a filter button is checked, and
     * until then getItemCount reports 0.
     */
    private List<ThemeInfo> themes;
    private Handler mainHandler;
    /**
     * Position of the last theme opened from a grid tap or from the guide.
     */
    private int selectedPosition;

    /**
     * Any message it receives shows the guide; registerLayoutListener sends message 0 once, 500 ms
     * after the first layout.
     */
    @SuppressLint("HandlerLeak")
    private Handler guideHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            showThemeGuide();
        }
    };

    /**
     * Anchors the overlay to the grid's first child with one Lottie step. A click on it opens the
     * preview of the first theme in the current list and stores guide_first_open.
     */
    private void showThemeGuide() {
        AnalyticsManager.getInstance(getActivity()).trackEvent("ThemeListGuideShow");
        List<GuideStep> guideSteps = new ArrayList<>();
        guideSteps.add(new LottieGuideStep(getActivity()));
        GuideOverlay.show(getActivity(), new GuideOverlay.GuideListener() {
            @Override
            public void onGuideClick() {
                // The guide points at the first cell, so the click is handled as a tap on position
                // 0.
                selectedPosition = 0;
                ThemeInfo info = themes.get(0);
                if (info != null) {
                    if (info.isLocked()) {
                        ThemeManager.getInstance().isThemeDownloaded(info);
                    }
                    if (adapter != null) {
                        adapter.openPreview(info);
                        // Storing this flag ends the first-run case in initViews, onBindViewHolder
                        // and playCurrentPreview, so the guide is not scheduled again and the
                        // first cell animates normally.
                        AppUtils.putBoolean(getActivity(), "guide_first_open", true);
                        guideHandler.removeCallbacks(null);
                    }
                    AnalyticsManager.getInstance(getActivity()).trackEvent("ThemeListGuideClick");
                }
            }
        }, themeList.getChildAt(0), guideSteps);
    }

    /**
     * The listener removes itself on its first global layout, so the guide is scheduled only once
     * per view even though layout passes repeat. The 500 ms delay leaves time before getChildAt(0)
     * is read as the anchor.
     */
    private void registerLayoutListener() {
        themeList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                themeList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                guideHandler.sendEmptyMessageDelayed(0, 500);
            }
        });
    }

    /**
     * The ThemeManager setup runs before any view exists. The adapter is created here so that the
     * onCheckedChanged triggered inside initViews finds it non-null.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        ThemeManager.getInstance().init(getActivity());
        ThemeManager.getInstance().prepareThemes();
        ThemeManager.getInstance().checkForUpdates();
        adapter = new ThemeAdapter();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The container is not attached here; the fragment manager adds the returned view itself.
        View root = inflater.inflate(R.layout.cfcp_theme_list_layout, container, false);
        initViews(root);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Registers for ThemeManager and download callbacks; onDestroy removes the same three
     * registrations. initList attaches the adapter to a list that the "all" button has already
     * filled.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ThemeManager.getInstance().setUpdateListener(this);
        ThemeManager.getInstance().setChangeListener(this);
        DownloadDispatcher.getInstance().addListener(this);
        initList();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes the applied theme's preview only if its row is currently on screen.
        playCurrentPreview();

        if (getActivity() != null) {
            // The tip is refreshed only once the first-request flag has been set to false, so
            // before that it keeps its layout state.
            if (!AppUtils.getBoolean(getActivity(), "is_first_request_permission", true)) {
                updatePermissionTip();
            }

            // Registered here and unregistered in onPause, so previews react to in-call broadcasts
            // only while the fragment is resumed.
            IntentFilter callFilter = new IntentFilter();
            callFilter.addAction("com.lorleria.phone.intent.action.SHOW_INCALL_VIEW");
            callFilter.addAction("com.lorleria.phone.intent.action.HIDE_INCALL_VIEW");
            getActivity().registerReceiver(callViewReceiver, callFilter);

            // The banner setting is read again here and in onPause instead of being cached, so
            // both checks see the same config value.
            if (UiConfigManager.getInstance(getActivity()).isBannerEnabled()) {
                bannerView.startAutoScroll();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        stopPreview();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, for example when onResume skipped registration because getActivity() was
        // null; that exception is swallowed here.
        try {
            getActivity().unregisterReceiver(callViewReceiver);
        } catch (Exception exp) {
        }
        if (UiConfigManager.getInstance(getActivity()).isBannerEnabled()) {
            bannerView.stopAutoScroll();
        }
    }

    private void initViews(View root) {
        bannerView = root.findViewById(R.id.banner_view);
        notificationTip = root.findViewById(R.id.notification_new_tip);
        themeList = root.findViewById(R.id.theme_list);
        // The guide is scheduled only when the config enables it and the first-open flag has not
        // been stored yet.
        if (UiConfigManager.getInstance(getContext()).isGuideShown() && !AppUtils.getBoolean(getActivity(), "guide_first_open")) {
            registerLayoutListener();
        }

        funnyButton = root.findViewById(R.id.btn_funny);
        lovelyButton = root.findViewById(R.id.btn_lovely);
        allButton = root.findViewById(R.id.btn_all);
        // Listeners must be set before allButton.setChecked(true) below, because that call runs
        // onCheckedChanged and fills themes with all themes.
        funnyButton.setOnCheckedChangeListener(this);
        lovelyButton.setOnCheckedChangeListener(this);
        allButton.setOnCheckedChangeListener(this);
        allButton.setChecked(true);

        // Two spans per row; onCreateViewHolder sizes each item to half the list width to match.
        GridLayoutManager manager = new GridLayoutManager(getActivity(), 2);
        themeList.setLayoutManager(manager);
        themeList.setItemAnimator(new DefaultItemAnimator());
        // Both gaps are zero dp, so cells touch and the half-width sizing adds up to the full row.
        int vspace = AppUtils.dpToPx(getActivity(), 0.0F);
        int hspace = AppUtils.dpToPx(getActivity(), 0.0F);
        GridSpacingItemDecoration decoration = new GridSpacingItemDecoration(hspace, vspace);
        themeList.addItemDecoration(decoration);

        // The tip is the only entry shown here into the permission dialog screen.
        notificationTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), PermissionDialogActivity.class);
                startActivity(intent);
            }
        });

        if (UiConfigManager.getInstance(getActivity()).isBannerEnabled()) {
            bannerView.setVisibility(View.VISIBLE);
        } else {
            bannerView.setVisibility(View.GONE);
        }

    }

    /**
     * The adapter is attached first so the grid can render while the banner is built.
     */
    private void initList() {
        applyAdapter();
        updateBanner();
    }

    /**
     * Hands the banner the themes flagged as banner themes, each with its banner image and the
     * loading placeholder.
     */
    private void updateBanner() {
        if (!UiConfigManager.getInstance(getActivity()).isBannerEnabled()) {
            return;
        }
        List<BannerInfo> banners = new ArrayList<>();
        // Reads every stored theme from ThemeDao, not the filtered list, so the filter buttons
        // never change the banner.
        for (ThemeInfo info : ThemeDao.getInstance().getAllThemes()) {
            if (info.isBanner()) {
                banners.add(new BannerInfo(info.getId(), info.getName(), info.getBannerUrl(), R.drawable.theme_loading_holder));
            }
        }
        bannerView.setBannerParams(banners);
    }


    /**
     * Hides the tip only when all four checks pass; call-log access has no analytics event of its
     * own. Each passing check logs its event on every call, which means on every resume once the
     * first-request flag is cleared.
     */
    private void updatePermissionTip() {
        boolean overlayPermission = AppUtils.hasNotificationAccess(getActivity());
        boolean phonePermission = AppUtils.hasPermission(getActivity(), Manifest.permission.READ_PHONE_STATE);
        boolean contactsPermission = AppUtils.hasPermission(getActivity(), Manifest.permission.READ_CONTACTS);
        boolean callLogsPermission = AppUtils.hasPermission(getActivity(), Manifest.permission.READ_CALL_LOG);
        if (overlayPermission) {
            AnalyticsManager.getInstance(getActivity()).trackEvent("PermissionNotifiAccessEnabled");
            TrackerStub.logEvent("PermissionNotifiAccessEnabled");
        }
        if (phonePermission) {
            // Registered with the application context, so this call-state listener is not tied to
            // the fragment's activity.
            IncomingCallReceiver.CallStateListener.register(App.getContext());
            AnalyticsManager.getInstance(getActivity()).trackEvent("PermissionPhoneStateEnabled");
            TrackerStub.logEvent("PermissionPhoneStateEnabled");
        }
        if (contactsPermission) {
            AnalyticsManager.getInstance(getActivity()).trackEvent("PermissionContactsEnabled");
            TrackerStub.logEvent("PermissionContactsEnabled");
        }
        if (overlayPermission && phonePermission && contactsPermission && callLogsPermission) {
            notificationTip.setVisibility(View.GONE);
        } else {
            notificationTip.setVisibility(View.VISIBLE);
        }
    }


    private void applyAdapter() {
        themeList.setAdapter(adapter);
    }

    @Override
    public void onThemesUpdated() {
        // Like the filter switch, this path always builds a new list, so later changes to the
        // manager's collections do not alter the shown list. The empty catch drops any failure and
        // keeps the old list.
        try {
            if (filterType == 100) {
                themes = new ArrayList<>(ThemeManager.getInstance().getFunnyThemes());
            } else if (filterType == 101) {
                themes = new ArrayList<>(ThemeManager.getInstance().getLovelyThemes());
            } else if (filterType == 102) {
                themes = new ArrayList<>(ThemeManager.getInstance().loadThemes());
            }
            // Before the adapter is attached, the new list is only stored, and initList shows it
            // when it attaches the adapter.
            if (themeList != null && themeList.getAdapter() != null)
                themeList.getAdapter().notifyDataSetChanged();
            // The banner is rebuilt as well, because a theme update can change which themes carry
            // the banner flag.
            updateBanner();
        } catch (Exception e) {
        }
    }

    /**
     * previous is searched across the whole list, so a row scrolled off screen is still found and
     * marked for rebinding. current is searched only among visible rows; an off-screen row picks
     * up its state from isSelected when it is next bound.
     */
    @Override
    public void onThemeChanged(ThemeInfo previous, ThemeInfo current) {
        int position = findThemePosition(previous, true);
        ThemeViewHolder viewHolder = (ThemeViewHolder) themeList.findViewHolderForAdapterPosition(position);
        if (viewHolder != null) {
            if (viewHolder.callThemePreview != null) {
                // Stops both animations of the previous theme and hides its checkbox.
                viewHolder.callThemePreview.setAutoRun(false);
            }
            if (viewHolder.callActionView != null) {
                viewHolder.callActionView.setAutoRun(false);
            }
            if (viewHolder.applyCheckBox != null) {
                viewHolder.applyCheckBox.setChecked(false);
                viewHolder.applyCheckBox.setVisibility(View.INVISIBLE);
            }
        } else {
            // No bound holder means the row is off screen; notifyItemChanged makes the adapter
            // rebind it from the theme's current isSelected state later.
            if (themeList != null && themeList.getAdapter() != null)
                themeList.getAdapter().notifyItemChanged(position);
        }

        position = findThemePosition(current, false);
        viewHolder = (ThemeViewHolder) themeList.findViewHolderForAdapterPosition(position);
        if (viewHolder != null) {
            if (viewHolder.callThemePreview != null) {
                viewHolder.callThemePreview.setTheme(current);
                // Animation follows current.isSelected() instead of being forced on.
                viewHolder.callThemePreview.setAutoRun(current.isSelected());
            }
            if (viewHolder.callActionView != null) {
                viewHolder.callActionView.setTheme(current);
                viewHolder.callActionView.setAutoRun(current.isSelected());
            }
            if (viewHolder.applyCheckBox != null) {
                viewHolder.applyCheckBox.setChecked(true);
                viewHolder.applyCheckBox.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * When the applied theme has no visible row, the position is -1, the holder lookup yields null
     * and the resulting exception is caught, so the call does nothing.
     */
    private void playCurrentPreview() {
        try {
            ThemeInfo playingTheme = ThemeManager.getInstance().getCurrentTheme();
            int position = findThemePosition(playingTheme, false);
            ThemeViewHolder viewHolder = (ThemeViewHolder) themeList.findViewHolderForAdapterPosition(position);
            viewHolder.callThemePreview.resumePlayer();
            // In the first-run guide case the first cell stays still, matching what
            // onBindViewHolder does for position 0.
            if (UiConfigManager.getInstance(getContext()).isGuideShown() && !AppUtils.getBoolean(getActivity(), "guide_first_open") && position == 0) {
                viewHolder.callActionView.setAutoRun(false);
            } else if (playingTheme.isSelected()) {
                viewHolder.callActionView.setAutoRun(true);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Called from onPause, from the show-in-call broadcast, from openPreview and from applyTheme.
     * Like playCurrentPreview, it does nothing when the current theme is not on screen.
     */
    private void stopPreview() {
        try {
            ThemeInfo playingTheme = ThemeManager.getInstance().getCurrentTheme();
            int position = findThemePosition(playingTheme, false);
            ThemeViewHolder viewHolder = (ThemeViewHolder) themeList.findViewHolderForAdapterPosition(position);
            viewHolder.callThemePreview.stopPlayer();
            viewHolder.callActionView.setAutoRun(false);
        } catch (Exception e) {
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton view, boolean selected) {
        // A radio group fires for the button being unchecked and for the one being checked;
        // ignoring the unchecked event rebuilds the list only once per switch.
        if (!selected)
            return;
        if (view.getId() == R.id.btn_funny) {
            filterType = 100;
            // Each filter copies the manager's list into a new one, so clearing or changing the
            // shown list leaves the manager's list alone.
            themes = new ArrayList<>(ThemeManager.getInstance().getFunnyThemes());
            if (adapter != null)
                adapter.notifyDataSetChanged();
        } else if (view.getId() == R.id.btn_lovely) {
            filterType = 101;
            themes = new ArrayList<>(ThemeManager.getInstance().getLovelyThemes());
            if (adapter != null)
                adapter.notifyDataSetChanged();
        } else if (view.getId() == R.id.btn_all) {
            filterType = 102;
            themes = new ArrayList<>(ThemeManager.getInstance().loadThemes());
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Only visible rows are searched. The task id is stored on the theme so updateThemeState can
     * later read its progress through AppUtils.getProgress.
     */
    @Override
    public void onTaskProgress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
        int position = findDownloadPosition(task);
        if (position > -1) {
            ThemeInfo info = themes.get(position);
            if (info != null)
                info.setDownloadId(task.getId());
            // Converting to float before dividing avoids integer division: 3000 of 12000 bytes
            // gives 0.25 × 100 = 25. A zero or negative total gives 0 instead of dividing by zero.
            int percent = totalBytes > 0 ? (int) ((float) soFarBytes / (float) totalBytes * 100) : 0;
            updateDownloadProgress(task, percent);
        }
    }

    @Override
    public void onTaskBegin(BaseDownloadTask task) {
        // A new task starts the row at 0%.
        updateDownloadProgress(task, 0);
    }

    @Override
    public synchronized void onTaskPaused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
        // Same percent formula as onTaskProgress, applied to the bytes reached when the task
        // paused.
        int percent = totalBytes > 0 ? (int) ((float) soFarBytes / (float) totalBytes * 100) : 0;
        updateDownloadProgress(task, percent);
    }

    @Override
    public void onTaskCompleted(BaseDownloadTask task) {
        // The analytics parameter is the URL's last path segment without its extension; a URL
        // ending in /fire.zip yields "fire".
        String downloadUrl = null;
        try {
            downloadUrl = task.getUrl();
            File file = new File(downloadUrl);
            downloadUrl = file.getName();
            // With no dot, lastIndexOf returns -1 and substring throws. The catch then keeps the
            // full file name already assigned, and a null URL leaves the value null so the plain
            // event is sent.
            downloadUrl = downloadUrl.substring(0, downloadUrl.lastIndexOf("."));
        } catch (Exception exp) {
        }
        if (TextUtils.isEmpty(downloadUrl)) {
            AnalyticsManager.getInstance(getActivity()).trackEvent("ThemeDownloadSuccess");
        } else {
            AnalyticsManager.getInstance(getActivity()).trackEventWithParam("ThemeDownloadSuccess", downloadUrl);
        }

        // Forces the ring to 100 before the row is rebuilt from the file on disk.
        updateDownloadProgress(task, 100);
        int position = findDownloadPosition(task);
        if (position > -1) {
            ThemeInfo info = themes.get(position);
            updateThemeState(info, (ThemeViewHolder) themeList.findViewHolderForAdapterPosition(position));
        }

    }

    /**
     * The net result leaves the progress ring hidden and shows the download icon only while no
     * download of url to filePath is running.
     */
    private void updateDownloadState(ThemeViewHolder holder, String url, String filePath) {
        boolean downloading = AppUtils.isDownloading(url, filePath);
        if (downloading) {
            holder.progressView.setVisibility(View.VISIBLE);
        } else {
            holder.progressView.setVisibility(View.GONE);
        }
        holder.progressView.setVisibility(View.GONE);
        holder.downloadView.setVisibility(downloading ? View.GONE : View.VISIBLE);
    }

    /**
     * Only visible rows are touched; for an off-screen task the holder is null and nothing
     * happens. The percentage is stored on a 0–100 scale; the ring and the download icon both end
     * hidden.
     */
    private void updateDownloadProgress(BaseDownloadTask task, int percentage) {
        int position = findDownloadPosition(task);
        ThemeViewHolder holder = (ThemeViewHolder) themeList.findViewHolderForAdapterPosition(position);
        if (holder != null) {
            updateDownloadState(holder, task.getUrl(), task.getPath());
            holder.progressView.setMaxProgress(100);
            holder.progressView.setProgress(percentage);
            holder.progressView.setVisibility(View.VISIBLE);
            holder.progressView.setVisibility(View.GONE);
            holder.downloadView.setVisibility(View.GONE);
        }
    }

    /**
     * A null holder, meaning the row is off screen, is skipped, because onBindViewHolder rebuilds
     * the row when it returns.
     */
    private void updateThemeState(ThemeInfo info, ThemeViewHolder holder) {
        if (holder == null) {
            return;
        }
        String downloadUrl = info.getUrl();
        String filePath = info.getFilePath();

        // An empty path counts as no file without touching the disk.
        boolean hasFile = TextUtils.isEmpty(filePath) ? false : (new File(filePath)).exists();
        boolean downloading = AppUtils.isDownloading(downloadUrl, filePath);

        if (!hasFile) {
            holder.downloadView.setVisibility(downloading ? View.GONE : View.VISIBLE);
        } else {
            if (holder.applyCheckBox != null)
                holder.applyCheckBox.setVisibility(View.VISIBLE);
        }
        // The lines from here set the final state: the download icon, checkbox and progress ring
        // all end GONE whatever the earlier branches chose.
        holder.downloadView.setVisibility(View.GONE);
        holder.applyCheckBox.setVisibility(View.GONE);
        holder.progressView.setVisibility(downloading ? View.VISIBLE : View.GONE);
        holder.progressView.setVisibility(View.GONE);

        if (downloading) {
            int downloadId = info.getDownloadId();
            // downloadId is the task id recorded by onTaskProgress; before the first progress
            // event it still holds whatever the theme carried.
            int percentage = AppUtils.getProgress(downloadId);
            holder.progressView.setProgress(percentage);
        }
    }

    /**
     * Matches by URL. With searchAll false it scans only visible rows: if rows 4–9 are visible and
     * the match is at 6, it returns 6; with no match the loop stops at 10, which is past 9, so it
     * returns -1.
     */
    private int findThemePosition(ThemeInfo info, boolean searchAll) {
        GridLayoutManager manager = (GridLayoutManager) themeList.getLayoutManager();
        int start = manager.findFirstVisibleItemPosition();
        int end = manager.findLastVisibleItemPosition();
        // This check comes before searchAll widens the range, so an empty or unlaid grid returns
        // -1 even for a full search.
        if (start < 0)
            return -1;
        if (searchAll)
            start = 0;
        if (searchAll)
            end = themes.size() - 1;

        int position = start;
        for (; position <= end; position++) {
            ThemeInfo item = themes.get(position);
            if (item.getUrl() != null && item.getUrl().equals(info.getUrl())) {
                break;
            }
        }
        if (position > end)
            position = -1;
        return position;
    }

    /**
     * Visible-range URL search against the task's URL; it also returns -1 when themes is still
     * null.
     */
    private int findDownloadPosition(BaseDownloadTask task) {
        GridLayoutManager manager = (GridLayoutManager) themeList.getLayoutManager();
        int start = manager.findFirstVisibleItemPosition();
        int end = manager.findLastVisibleItemPosition();
        if (themes == null)
            return -1;
        if (start < 0)
            return -1;
        int size = themes.size();

        int position = start;
        for (; position <= end; position++) {
            // Visible positions can run past the list size right after a filter swaps in a shorter
            // list, so each index is bounds-checked before get.
            if (position > -1 && position < size) {
                ThemeInfo item = themes.get(position);
                if (item != null && item.getUrl() != null && item.getUrl().equals(task.getUrl())) {
                    break;
                }
            }
        }
        if (position > end)
            position = -1;
        return position;
    }

    /**
     * Any action other than show-in-call, which in practice is the hide action registered in
     * onResume, resumes the preview.
     */
    private BroadcastReceiver callViewReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null)
                return;
            String action = intent.getAction();
            if ("com.lorleria.phone.intent.action.SHOW_INCALL_VIEW".equals(action)) {
                stopPreview();
            } else {
                playCurrentPreview();
            }
        }
    };

    /**
     * Looks each child view up once per holder. applyCheckBox and callLayout are null-checked in
     * several places, unlike the other views.
     */
    private static class ThemeViewHolder extends RecyclerView.ViewHolder {
        private CallThemePreview callThemePreview;
        private CallActionView callActionView;
        private TextView nameView, favoriteView;
        private CircleProgress progressView;
        private ImageView downloadView;
        private CheckBox applyCheckBox;
        private View callLayout;
        private View themeLockView, unlockLayout;
        private ImageView newFlagView;

        public ThemeViewHolder(View v) {
            super(v);
            callThemePreview = v.findViewById(R.id.call_theme_preview);
            callActionView = v.findViewById(R.id.call_action_view);
            nameView = v.findViewById(R.id.theme_name);
            favoriteView = v.findViewById(R.id.theme_favorite);
            progressView = v.findViewById(R.id.theme_progress);
            applyCheckBox = v.findViewById(R.id.theme_apply);
            downloadView = v.findViewById(R.id.theme_download);
            callLayout = v.findViewById(R.id.call_layout);
            newFlagView = v.findViewById(R.id.newflag_view);
            themeLockView = v.findViewById(R.id.themelock_view);
            unlockLayout = v.findViewById(R.id.unlock_theme_layout);
        }
    }

    /**
     * Holder for view type 1, which getItemViewType returns only for an ad entry at position 2.
     */
    private static class AdViewHolder extends RecyclerView.ViewHolder {

        private ViewGroup adContainer;

        public AdViewHolder(View v) {
            super(v);
            adContainer = v.findViewById(R.id.ad_container);
        }
    }

    /**
     * Reads the outer themes field directly, so notifyDataSetChanged after a list swap is the
     * whole refresh.
     */
    private class ThemeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
            implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
        /**
         * One LayoutParams object is created per adapter and assigned to every item view sized in
         * onCreateViewHolder.
         */
        private RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        /**
         * Height-to-width ratio of a cell: a 1080 px wide list gives 540 × 864 px items.
         */
        private final float itemRatio = 1.6f;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            if (viewType == 1) {
                // Inflated with no parent, so the layout parameters are set explicitly below.
                view = LayoutInflater.from(getActivity()).inflate(R.layout.cfcp_theme_item_ads, null);
            } else {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.cfcp_theme_item_layout, null);
            }
            int itemWidth = themeList.getWidth() / 2;
            // Before the grid is measured its width is 0, and the item keeps the parameters from
            // its layout file.
            if (itemWidth > 0) {
                layoutParams.width = itemWidth;
                layoutParams.height = (int) (itemWidth * itemRatio);
                view.setLayoutParams(layoutParams);
            }
            if (viewType == 1) {
                return new AdViewHolder(view);
            }
            ThemeViewHolder holder = new ThemeViewHolder(view);
            if (holder.applyCheckBox != null)
                holder.applyCheckBox.setOnClickListener(this);
            // A download tap goes to the adapter's onClick, which reads the position from the tag
            // set in bind.
            holder.downloadView.setOnClickListener(this);
            return holder;
        }

        @SuppressLint("NewApi")
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof AdViewHolder) {
                AdViewHolder adHolder = (AdViewHolder) holder;
            } else if (holder instanceof ThemeViewHolder) {
                ThemeViewHolder themeHolder = (ThemeViewHolder) holder;
                if (themeHolder.applyCheckBox != null)
                    themeHolder.applyCheckBox.setTag(position);
                if (themeHolder.callLayout != null)
                    themeHolder.callLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Uses the holder's live adapter position rather than the position
                            // captured at bind time, so the tap still maps correctly after items
                            // move.
                            int position = themeHolder.getAdapterPosition();
                            if (position >= 0 && position < themes.size()) {
                                selectedPosition = position;
                                ThemeInfo info = themes.get(position);
                                // Taps on locked themes are ignored here.
                                if (info != null && !info.isLocked())
                                    openPreview(info, v);
                            }
                        }
                    });
                // onClick reads this tag as the row position.
                themeHolder.downloadView.setTag(position);
                themeHolder.downloadView.setTag(R.id.theme_download, themeHolder);
                if (themeHolder.applyCheckBox != null) {
                    themeHolder.applyCheckBox.setVisibility(View.GONE);
                }
                themeHolder.downloadView.setVisibility(View.GONE);
                themeHolder.progressView.setVisibility(View.GONE);

                ThemeInfo info = themes.get(position);
                // The hot icon takes priority; the flag shows when either the hot or the new
                // marker is set.
                if (info.isHot()) {
                    themeHolder.newFlagView.setImageResource(R.drawable.ic_hot);
                } else {
                    themeHolder.newFlagView.setImageResource(R.drawable.cfcp_icon_new);
                }
                themeHolder.newFlagView.setVisibility(info.isNewFlag() || info.isHot() ? View.VISIBLE : View.GONE);
                themeHolder.nameView.setText(info.getName());
                themeHolder.favoriteView.setText(String.valueOf(info.getLikeCount()));
                themeHolder.callThemePreview.setTheme(info);
                themeHolder.callThemePreview.setAutoRun(info.isSelected());
                themeHolder.callActionView.setTheme(info);
                themeHolder.callActionView.setAutoRun(info.isSelected());

                // A locked theme that is not downloaded shows the unlock overlay in place of the
                // action view.
                if (!ThemeManager.getInstance().isThemeDownloaded(info) && info.isLocked()) {
                    themeHolder.unlockLayout.setVisibility(View.VISIBLE);
                    themeHolder.callActionView.setVisibility(View.GONE);
                } else {
                    themeHolder.callActionView.setVisibility(View.VISIBLE);
                    themeHolder.unlockLayout.setVisibility(View.GONE);
                }

                if (themeHolder.applyCheckBox != null) {
                    // The listener is set before setChecked, so the checked box for the applied
                    // theme is disabled and cannot be tapped again.
                    themeHolder.applyCheckBox.setOnCheckedChangeListener(this);
                    themeHolder.applyCheckBox.setChecked(info.isSelected());
                    themeHolder.applyCheckBox.setVisibility(info.isSelected() ? View.VISIBLE : View.GONE);
                }
                // In the first-run guide case, position 0 stays still and unchecked until the
                // guide is clicked and the flag is stored.
                if (UiConfigManager.getInstance(getContext()).isGuideShown() && !AppUtils.getBoolean(getActivity(), "guide_first_open") && position == 0) {
                    themeHolder.callActionView.setAutoRun(false);
                    themeHolder.callThemePreview.setAutoRun(false);
                    themeHolder.applyCheckBox.setChecked(false);
                    themeHolder.applyCheckBox.setVisibility(View.GONE);
                }

                ImageView coverView = themeHolder.callThemePreview.getCoverView();
                // Covers load at a quarter of the list width with the 1.6 ratio: a 1080 px list
                // loads them at 270 × 432.
                int cWidth = (themeList.getWidth() / 2) / 2;
                String cover = info.getCoverUrl();
                ImageLoader.getInstance().loadImage(coverView, cover, ThemeManager.getInstance().getHeaders(), cWidth, (int) (cWidth * 1.6f), R.drawable.theme_loading_holder);
            }
        }

        /**
         * Stops animations and clears the checkbox before a holder is reused; the next bind
         * restores them from the theme.
         */
        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            if (holder != null && holder instanceof ThemeViewHolder) {
                ThemeViewHolder viewHolder = ((ThemeViewHolder) holder);
                if (viewHolder.callThemePreview != null) {
                    viewHolder.callThemePreview.setAutoRun(false);
                }
                if (viewHolder.callActionView != null) {
                    viewHolder.callActionView.setAutoRun(false);
                }
                if (viewHolder.applyCheckBox != null) {
                    viewHolder.applyCheckBox.setChecked(false);
                    viewHolder.applyCheckBox.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public int getItemCount() {
            return themes != null ? themes.size() : 0;
        }

        /**
         * Only position 2 can be an ad; an ad-flagged theme anywhere else renders as a normal
         * theme. Positions past the list fall back to the default type.
         */
        @Override
        public int getItemViewType(int position) {
            if (themes == null || themes.size() <= position)
                return super.getItemViewType(position);
            if (position == 2 && themes.get(position).isAds()) {
                return 1;
            }
            return 0;
        }

        /**
         * The tag is the position captured at bind time. A missing or non-Integer tag leaves -1,
         * and the click is ignored.
         */
        @Override
        public void onClick(View view) {
            int position = -1;
            try {
                position = (Integer) view.getTag();
            } catch (Exception exp) {
            }
            if (position < 0)
                return;
            if (view.getId() == R.id.theme_apply) {
                applyTheme(position);
            } else if (view.getId() == R.id.call_layout) {
                selectedPosition = position;
                ThemeInfo info = themes.get(position);
                if (info == null || info.isLocked())
                    return;
                Logger.debug("colorcall", "info : " + info.getName());
                if (info.isLocked()) {
                    ThemeManager.getInstance().isThemeDownloaded(info);
                }
                openPreview(info, view);
            } else if (view.getId() == R.id.theme_download) {
                ThemeInfo info = themes.get(position);
                // A locked theme that is not downloaded cannot be downloaded from the grid.
                if (info.isLocked() && !ThemeManager.getInstance().isThemeDownloaded(info)) {
                    return;
                }
                downloadTheme(info, position);
            }
        }

        /**
         * Entry point used by the guide, which has no source view.
         */
        private void openPreview(ThemeInfo theme) {
            openPreview(theme, null);
        }

        /**
         * Passes only the theme id and download id, plus a cover size of a quarter of the list
         * width by 1.6. The grid's preview is stopped before the activity starts.
         */
        private void openPreview(ThemeInfo theme, View v) {
            AnalyticsManager.getInstance(getActivity()).trackEventWithParam("ThemeShowPreview", theme.getName());
            TrackerStub.logEventWithParam("ThemeShowPreview", theme.getName());
            stopPreview();
            int cWidth = (themeList.getWidth() / 2) / 2;
            Intent intent = new Intent(getActivity(), PreviewDetail2Activity.class);
            intent.putExtra("extra_themeinfo", theme.getId());
            intent.putExtra("extra_downloadid", theme.getDownloadId());
            intent.putExtra("extra_width", cWidth);
            intent.putExtra("extra_height", (int) (cWidth * itemRatio));

            getActivity().startActivity(intent);
        }

        /**
         * The task writes to the theme's file path with the manager's headers and reports to
         * DownloadDispatcher, which this fragment registered with in onActivityCreated.
         */
        private void downloadTheme(ThemeInfo info, int position) {
            AnalyticsManager.getInstance(getActivity()).trackEventWithParam("ThemeDownloadClick", info.getName());
            ThemeViewHolder holder = (ThemeViewHolder) themeList.findViewHolderForAdapterPosition(position);
            String downloadUrl = info.getUrl();
            String filePath = info.getFilePath();

            BaseDownloadTask task = FileDownloader.getImpl().create(downloadUrl);
            Map<String, String> headers = ThemeManager.getInstance().getHeaders();
            if (headers != null && !headers.isEmpty()) {
                for (String key : headers.keySet()) {
                    task.addHeader(key, headers.get(key));
                }
            }
            task.setPath(filePath).setListener(DownloadDispatcher.getInstance()).start();
            // A visible row is refreshed at once instead of waiting for the first progress event.
            if (holder != null) {
                updateThemeState(info, holder);
            }
        }

        /**
         * Tapping an already applied theme does nothing. Otherwise the preview is stopped before
         * ThemeManager switches the current theme.
         */
        private void applyTheme(int position) {
            ThemeInfo info = themes.get(position);
            if (info.isSelected())
                return;
            stopPreview();
            ThemeManager.getInstance().setCurrentTheme(info);
            AnalyticsManager.getInstance(getActivity()).trackEventWithParam("ThemeDirectSet", info.getName());
        }

        @Override
        public void onCheckedChanged(CompoundButton button, boolean checked) {
            // A checked box is disabled and an unchecked one is enabled again, so only non-applied
            // rows respond to taps.
            button.setEnabled(!checked);
        }
    }


    /**
     * Removes the three registrations made in onActivityCreated so the singletons do not call back
     * into a destroyed fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        DownloadDispatcher.getInstance().removeListener(this);
        ThemeManager.getInstance().setUpdateListener(null);
        ThemeManager.getInstance().setChangeListener(null);
        // A guide still pending from the first layout would run with no activity.
        guideHandler.removeMessages(0);
        // Clears the list object this fragment holds, a copy of the manager's list for every
        // filter.
        themes.clear();
        // Detaching the adapter also releases the grid's bound holders.
        themeList.setAdapter(null);
    }
}
