/*
 * Shows the settings screen: a back button and title, a hidden charging row, a call-assistant
 * switch backed by SettingsManager, and links that open bundled agreement and privacy pages in
 * WebViewActivity. onResume reloads the switch from SettingsManager each time the screen comes
 * back, and onClick routes taps by view id.
 */
package com.lorleria.phone.act;

import android.content.Intent;
import android.os.Bundle;
import android.provider.CallLog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorleria.phone.base.BaseFragActivity;
import com.lorleria.phone.callui.SettingsManager;
import com.lorleria.phone.util.AppUtils;
import com.lorleria.phone.model2.CallLogInfo;
import com.xsldx.shining.phone.flash.call.screen.R;

/**
 * 设置主页面
 */
public class SysActivity extends BaseFragActivity
        implements View.OnClickListener {
    private RelativeLayout chargingItem;
    private SwitchCompat callAssistantToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cfcp_settings_layout);
        initViews();
        initPlaceholder();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refresh Call Assistant toggle state
        if (callAssistantToggle != null) {
            // The change listener is already attached, so setChecked here fires it whenever the
            // stored value differs from the shown state, writing that same value back.
            callAssistantToggle.setChecked(SettingsManager.getInstance(this).isCallAssistantEnabled());
        }
    }

    /**
     * 初始化View
     */
    private void initViews() {
        ImageView backView = findViewById(R.id.logo);
        backView.setImageResource(R.drawable.back_light);
        TextView titleView = findViewById(R.id.title_view);
        titleView.setText(R.string.settings);
        backView.setOnClickListener(this);

        chargingItem = findViewById(R.id.setting_item_charging);
        // The charging row is hidden on every open.
        chargingItem.setVisibility(View.GONE);

        // 通话助手开关
        callAssistantToggle = findViewById(R.id.setting_item_call_assistant_toggle);
        // The switch may be absent from the layout; in that case the setting is neither shown nor
        // changed here.
        if (callAssistantToggle != null) {
            callAssistantToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Every change is saved at once, including one caused by setChecked in
                    // onResume.
                    SettingsManager.getInstance(SysActivity.this).setCallAssistantEnabled(isChecked);
                }
            });
        }

        // 底部协议链接：服务协议、隐私政策
        findViewById(R.id.cfcp_setting_bottom_sa).setOnClickListener(this);
        findViewById(R.id.cfcp_setting_bottom_pp).setOnClickListener(this);
    }

    private void initPlaceholder() {
        // no-op
    }

    @Override
    public void onClick(View v) {
        // Taps are routed by view id; any other id is ignored.
        if (v.getId() == R.id.logo) {
            finish();

        } else if (v.getId() == R.id.n_use) {
            AppUtils.handleUse(this);

        } else if (v.getId() == R.id.n_preview) {
            // Opens the in-call screen as a preview, passing 112 as the number in EXTRA_TEXT.
            Intent i = new Intent(this, InCallActivity.class);
            i.putExtra(android.content.Intent.EXTRA_TEXT, "112");
            startActivity(i);

        } else if (v.getId() == R.id.n_float) {
            AppUtils.handleFloat(this, 0);

        } else if (v.getId() == R.id.n_call_end) {
            Intent i = new Intent(this, PhoneFinishActivity.class);
            // Builds a missed-call record for 112, stamped with the current time, and hands it to
            // PhoneFinishActivity under "extra_callinfo".
            CallLogInfo ci = new CallLogInfo();
            ci.setCallType(CallLog.Calls.MISSED_TYPE);
            ci.setPhoneNumber("112");
            ci.setDialTime(System.currentTimeMillis());
            i.putExtra("extra_callinfo", ci);
            startActivity(i);
        } else if (v.getId() == R.id.cfcp_setting_bottom_sa) {
            // Loads the bundled asset page sa.html with the agreement title; NEW_TASK is added and
            // any launch failure is ignored.
            try {
                Intent i = new Intent(this, WebViewActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("com.lorleria.phone.extra.CFCP_WEBVIEW_URL", "file:///android_asset/sa.html");
                i.putExtra("com.lorleria.phone.extra.CFCP_WEBVIEW_TITLE", getString(R.string.cfcp_service_agreement));
                startActivity(i);
            } catch (Exception e) {
            }
        } else if (v.getId() == R.id.cfcp_setting_bottom_pp) {
            // Same as above, for pp.html with the privacy title.
            try {
                Intent i = new Intent(this, WebViewActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("com.lorleria.phone.extra.CFCP_WEBVIEW_URL", "file:///android_asset/pp.html");
                i.putExtra("com.lorleria.phone.extra.CFCP_WEBVIEW_TITLE", getString(R.string.cfcp_privacy_policy));
                startActivity(i);
            } catch (Exception e) {
            }
        }
    }
}
