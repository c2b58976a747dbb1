/*
 * Shows a full-screen summary with a transparent background after a phone call ends, built from a
 * CallLogInfo passed in the launching intent under "extra_callinfo". onCreate and onNewIntent both
 * read that extra, fill in a missing contact name and duration, write the caller, the current time
 * and the duration into the layout, request a native ad for the call-end placement and record
 * analytics events. The buttons call back, open a message to the number, close the screen, or open
 * a menu that turns the call assistant off. The first three of these end the activity.
 */
package com.lorleria.phone.act;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.popup.menu.PopupBuilder;
import com.popup.menu.PopupItem;
import com.lorleria.phone.base.BaseFragActivity;
import com.lorleria.phone.analytics.AnalyticsManager;
import com.lorleria.phone.analytics.TrackerStub;
import com.lorleria.phone.contact.ContactLookup;
import com.lorleria.phone.model2.CallLogInfo;
import com.lorleria.phone.model2.ContactInfo;
import com.lorleria.phone.callui.SettingsManager;
import com.lorleria.phone.util.AppUtils;
import com.we.sdk.core.api.WeAdLoader;
import com.we.sdk.core.api.ad.nativead.layout.NativeAdLayout;
import com.we.sdk.core.api.listener.AdError;
import com.we.sdk.core.api.listener.SimpleAdListener;
import com.xsldx.shining.phone.flash.call.screen.R;

import java.text.SimpleDateFormat;
import java.util.Date;

//通话结束页面
public class PhoneFinishActivity extends BaseFragActivity implements
        View.OnClickListener {
    /**
     * Formats hours and minutes on a 24-hour clock. It is applied to the moment the screen is
     * filled in, not to any time stored in the call record.
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    /**
     * Looked up in onCreate from the "CFS_call_end" key. The same id is used to load, show and
     * destroy the ad, so it must be set before loadNativeAd runs.
     */
    private String adPlacementId;

    /**
     * Read from the intent by loadCallInfo and then changed in place by fillMissingCallInfo, so
     * the screen shows the filled-in values.
     */
    private CallLogInfo callInfo;

    private TextView callHint1;
    private TextView mainText;
    private TextView callHint2;
    private TextView callHint3;
    private View callbackButton;
    private View actionButton;

    private FrameLayout adContainer;

    private Handler mainHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainHandler = new Handler(Looper.getMainLooper());
        // Call info is read before the layout is inflated. When the extra is absent, the activity
        // is finished but the rest of onCreate still runs, on an empty CallLogInfo rather than a
        // null field.
        loadCallInfo();
        setContentView(R.layout.cfcp_phone_alert_end_call_n);
        loadAdPlacementId();
        // Views must be bound before populateCallInfoViews runs and before an ad callback touches
        // adContainer.
        bindViews();
        loadNativeAd();
        // This first fill shows the intent's data as given. refreshCallInfo then completes missing
        // fields and fills the views a second time.
        populateCallInfoViews();
        configureWindow();
        refreshCallInfo();
        reportCallCount();
        AnalyticsManager.getInstance(this).trackEvent("CallEndShow");
        TrackerStub.logEvent("CallEndShow");
    }

    private void reportCallCount() {
        if (callInfo != null) {
            // Only outgoing calls count as outgoing. Incoming, missed and any other call type are
            // all recorded as incoming.
            if (callInfo.getCallType() == CallLog.Calls.OUTGOING_TYPE) {
                AnalyticsManager.getInstance(this).trackEvent("CallCountOutgoing");
            } else {
                AnalyticsManager.getInstance(this).trackEvent("CallCountIncoming");
            }
        }
    }

    private void refreshCallInfo() {
        fillMissingCallInfo();
        populateCallInfoViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the ad held under the placement id when the screen is destroyed.
        WeAdLoader.destroyAd(adPlacementId);
    }

    private void loadCallInfo() {
        Intent intent = getIntent();
        if (null != intent) {
            callInfo = (CallLogInfo) intent.getSerializableExtra("extra_callinfo");
            if (callInfo == null) {
                callInfo = new CallLogInfo();
                finish();
                return;
            }
        }
    }

    private void fillMissingCallInfo() {
        // Runs only when the name is empty or the dial time or duration is negative. In that case
        // the duration is recomputed as lastModified minus timestamp, even if it was already
        // valid. For example, a timestamp of 1,000 and a lastModified of 66,000 give 65,000 ms. A
        // timestamp of zero or below gives a duration of 0.
        if (TextUtils.isEmpty(callInfo.getContactName())
                || callInfo.getDialTime()<0
                || callInfo.getDuration()<0) {
            ContactLookup lookup = new ContactLookup(this);
            String phoneNumber = callInfo.getPhoneNumber();

            if (callInfo.getTimestamp()<=0) {
                callInfo.setDuration(0);
            } else {
                callInfo.setDuration(callInfo.getLastModified()-callInfo.getTimestamp());
            }

            // The name is replaced only when a contact matches the number. Otherwise the stored
            // name, possibly empty, is kept and the display falls back to the number.
            ContactInfo contact = lookup.findContact(phoneNumber);
            if(contact!=null) {
                callInfo.setContactName(contact.getContactName());
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes loadCallInfo read the new call rather than the one that started the
        // activity.
        setIntent(intent);
        loadCallInfo();
        // A fresh ad is requested under the same placement id for each new call.
        loadNativeAd();
        populateCallInfoViews();
        refreshCallInfo();
        reportCallCount();
    }

    private void loadAdPlacementId() {
        adPlacementId = AppUtils.getPlacementId("CFS_call_end");
    }

    private void configureWindow() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The window is sized to the full display metrics. Its flags are replaced, not added to,
        // so only the three listed flags apply and FLAG_FULLSCREEN hides the status bar.
        lp.width = dm.widthPixels;
        lp.height = dm.heightPixels;
        lp.flags = WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

        getWindow().setAttributes(lp);
        // With a transparent window background, only the layout's own views are drawn over what
        // lies behind the activity.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    private void bindViews() {
        callHint1 = findViewById(R.id.alert_call_hint1);
        mainText = findViewById(R.id.alert_main_text);
        callHint2 = findViewById(R.id.alert_call_hint2);
        callHint3 = findViewById(R.id.alert_call_hint3);
        callbackButton = findViewById(R.id.alert_callback_btn);
        actionButton = findViewById(R.id.alert_action_btn);
        adContainer = findViewById(R.id.ad_banner_layout);

        findViewById(R.id.alert_close_btn).setOnClickListener(this);

        // The more button may be absent from the layout. When it exists it opens the popup menu
        // that turns the call assistant off.
        View v = findViewById(R.id.alert_more_btn);
        if(v!=null) {
            v.setOnClickListener(this);
        }

        callbackButton.setOnClickListener(this);
        actionButton.setOnClickListener(this);
    }

    // 将通话信息显示在界面上
    private void populateCallInfoViews() {
        if (null != callInfo) {
            String callHint = null;
            // Ended and missed calls get different headings and name colours: opaque black for
            // placed or answered calls and opaque red for missed ones. Any other call type leaves
            // the heading empty and the colour unchanged.
            if (callInfo.getCallType() == CallLog.Calls.OUTGOING_TYPE
                    || callInfo.getCallType() == CallLog.Calls.INCOMING_TYPE) {
                callHint = getResources().getString(R.string.acb_alert_call_call_ended);
                mainText.setTextColor(0xFF000000);
            } else if (callInfo.getCallType() == CallLog.Calls.MISSED_TYPE) {
                callHint = getResources().getString(R.string.acb_alert_call_missed_calls);
                mainText.setTextColor(0xFFFF0000);
            }
            callHint1.setText(callHint);

            String name = callInfo.getContactName();
            // 没有联系人名称时使用号码
            if (TextUtils.isEmpty(name)) {
                name = callInfo.getPhoneNumber();
            }
            // 若仍不存在，使用陌生号码
            if (TextUtils.isEmpty(name)) {
                name = getResources().getString(R.string.unknown);
            }

            mainText.setText(
                    name
            );

            // Shows the current clock time, such as "14:07", not the time the call happened.
            callHint2.setText(timeFormat.format(new Date()));

            String durationTitle = getResources().getString(R.string.cfcp_call_duration);
            long duration = callInfo.getDuration();
            // A negative duration is shown as "00:00". This can occur on the first fill before
            // fillMissingCallInfo runs, or when lastModified is earlier than timestamp.
            if(duration<0) {
                duration = 0;
            }
            // The duration is in milliseconds and is shown as elapsed time, e.g. 65,000 shows
            // "01:05" and 3,725,000 shows "1:02:05".
            callHint3.setText(durationTitle+DateUtils.formatElapsedTime(duration / 1000));
        }
    }

    private void loadNativeAd() {
        // Without a placement id, no ad is requested and the container stays as the layout defines
        // it.
        if (TextUtils.isEmpty(adPlacementId)) {
            return;
        }
        // Maps the ad's title, media, body, ad-choices badge and call-to-action onto views of the
        // ad layout. Media images are stretched to fill their area.
        NativeAdLayout nativeAdLayout =
                new NativeAdLayout.Builder()
                        .setLayoutId(R.layout.cfcp_ce_native_ads_layout)
                        .setTitleId(R.id.ce_native_title)
                        .setMediaViewLayoutId(R.id.ce_native_cover_layout)
                        .setMediaImageScaleType(ImageView.ScaleType.FIT_XY)
                        .setBodyId(R.id.ce_native_desc)
                        .setAdChoicesLayoutId(R.id.ce_native_ad_choices_container)
                        .setCallToActionId(R.id.ce_native_action_btn)
                        .build();
        WeAdLoader.loadNativeAd(this, adPlacementId, nativeAdLayout, new SimpleAdListener() {
            @Override
            public void onAdLoaded() {
                // The container is made visible only once an ad has loaded. Load failures and
                // closes do nothing beyond the base listener.
                adContainer.setVisibility(View.VISIBLE);
                WeAdLoader.showNativeAd(adPlacementId, adContainer);
            }

            @Override
            public void onAdFailedToLoad(AdError error) {
                super.onAdFailedToLoad(error);
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.alert_callback_btn) {
            Intent intent = new Intent();
            // ACTION_CALL is tried first. If it throws, for example for a missing permission,
            // ACTION_DIAL opens the dialer instead. A second failure is ignored and the screen
            // still closes.
            // A hidden number (null or empty) is not called: the dialer opens without a number.
            String number = callInfo.getPhoneNumber();
            intent.setAction(TextUtils.isEmpty(number) ? Intent.ACTION_DIAL : Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:" + (number == null ? "" : number)));
            try {
                startActivity(intent);
            } catch (Exception e) {
                try {
                    intent.setAction(Intent.ACTION_DIAL);
                    startActivity(intent);
                } catch (Exception e2) {

                }
            }
            AnalyticsManager.getInstance(this).trackEvent("CallEndDialClick");
            finish();
        } else if (v.getId() == R.id.alert_action_btn) {
            // Opens an app that handles smsto: with the number, or with no number when it is null.
            // If no app handles it, the exception is ignored and the screen still closes.
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("smsto:" + (callInfo.getPhoneNumber() == null ? "" : callInfo.getPhoneNumber())));
            try {
                startActivity(intent);
            } catch (Exception e) {

            }
            AnalyticsManager.getInstance(this).trackEvent("CallEndSendMsgClick");
            finish();
        } else if (v.getId() == R.id.alert_close_btn) {
            AnalyticsManager.getInstance(this).trackEvent("CallEndCloseClick");
            finish();
        } else if(v.getId() == R.id.alert_more_btn) {
            // The menu has a single item, so any item click opens the confirmation dialog.
            PopupBuilder popupBuilder = new PopupBuilder(this);
            popupBuilder.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
                    .setDimBackground(false)
                    .setAnimationEnabled(false)
                    .addItem(new PopupItem(R.mipmap.ic_launcher, getResources().getString(R.string.cfcp_disable)))
                    .setListener(new PopupBuilder.Listener() {
                        @Override
                        public void onItemClick(int index) {
                            AlertDialog dialog = new AlertDialog.Builder(PhoneFinishActivity.this, R.style.AlertLightTheme)
                                    .setTitle(R.string.cfcp_ca_tip_title)
                                    .setMessage(R.string.cfcp_ca_tip_desc)
                                    .setNegativeButton(R.string.cfcp_ca_tip_not_now, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    })
                                    .setPositiveButton(R.string.cfcp_ca_tip_turn_off, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            SettingsManager.getInstance(PhoneFinishActivity.this).setCallAssistantEnabled(false);
                                            // Turning the assistant off also closes this screen.
                                            // The negative button only dismisses the dialog, which
                                            // AlertDialog buttons do by default.
                                            finish();
                                        }
                                    })
                                    .show();
                            // The buttons are styled after show() because AlertDialog creates them
                            // only when the dialog is shown, and getButton would return null
                            // before that.
                            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.cfcp_disable_text));
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(Typeface.DEFAULT_BOLD);
                        }
                    })
                    .show(v, -120, -30);
        }
    }
}
