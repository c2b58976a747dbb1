/*
 * Shows a full-window prompt and records a show event; the prompt either opens the system dialer
 * and closes, or just closes. The back key is ignored, so one of the two buttons must be used. The
 * window is sized to the display and, on API 19 and up, drawn behind translucent status and
 * navigation bars.
 */
package com.lorleria.phone.act;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.lorleria.phone.analytics.AnalyticsManager;
import com.lorleria.phone.base.BaseFragActivity;
import com.xsldx.shining.phone.flash.call.screen.R;

public class TryPhoneActivity extends BaseFragActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cfcp_call_try_alert_layout);
        
        // Analytics
        AnalyticsManager.getInstance(this).trackEvent("CallTryAlertShow");
        
        setupButtons();
        setupWindowSize();
        
        // Translucent status and navigation bars
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        // Keeps getIntent in step with the newest launch when this instance is reused.
        setIntent(intent);
    }
    
    private void setupWindowSize() {
        // Sets the window's width and height to the display metrics, so a 1080 by 2160 px report
        // gives a 1080 by 2160 window.
        android.view.WindowManager.LayoutParams params = getWindow().getAttributes();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        params.width = dm.widthPixels;
        params.height = dm.heightPixels;
        getWindow().setAttributes(params);
    }
    
    private void setupButtons() {
        findViewById(R.id.close).setOnClickListener(this);
        findViewById(R.id.enable_btn).setOnClickListener(this);
    }
    
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.enable_btn) {
            // 打开系统拨号盘
            AnalyticsManager.getInstance(this).trackEvent("CallTryAlertClick"); 
            openDialer();
            finish();
        } else if (v.getId() == R.id.close) {
            finish();
        }
    }
    
    /**
     * 打开系统拨号盘
     */
    private void openDialer() {
        // ACTION_DIAL with no data opens the dialer with an empty number and needs no call
        // permission.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        // 不指定电话号码，只打开拨号盘
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
    
    @Override
    public void onBackPressed() {
        // 禁止返回键关闭
        // 用户必须点击"开启"按钮或"关闭"按钮
    }
}
