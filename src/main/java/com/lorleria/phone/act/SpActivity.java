/*
 * Splash screen that goes full-screen, resets daily counters when the day changes, and after 2
 * seconds opens HomeActivity or PrivacyTipActivity, depending on whether the agreement was
 * accepted. It finishes itself with a fade, and back presses are ignored while it waits.
 */
package com.lorleria.phone.act;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.lorleria.phone.HomeActivity;
import com.lorleria.phone.base.BaseFragActivity;
import com.lorleria.phone.util.AppUtils;
import com.xsldx.shining.phone.flash.call.screen.R;

public class SpActivity extends BaseFragActivity {
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cfcp_splash_layout);
        applyImmersiveMode();
        migrateFirstOpenPrefs();
        scheduleAutoNavigation();
    }

    private void applyImmersiveMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(5894);
            final View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        decorView.setSystemUiVisibility(5894);
                    }
                }
            });
        }
    }

    // Resets the daily counters once a new day has started
    private void migrateFirstOpenPrefs() {
        // Applies only once "guide_first_open" is set. The stored "last_day" string is compared
        // with AppUtils.getToday; on any mismatch both counters go to 0 and today's value is
        // stored, so the reset happens once per day.
        if (AppUtils.getBoolean(this, "guide_first_open")) {
            if (!AppUtils.getString(getApplicationContext(), "last_day", "").equals(AppUtils.getToday())) {
                AppUtils.putInt(getApplicationContext(), "splash_times", 0);
                AppUtils.putInt(getApplicationContext(), "preview_times", 0);
                AppUtils.putString(getApplicationContext(), "last_day", AppUtils.getToday());
            }
        }
    }

    private void scheduleAutoNavigation() {
        // The handler runs on the main looper, so navigation happens on the UI thread 2000 ms
        // after onCreate.
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                navigateNext();
            }
        }, 2000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A splash destroyed before the delay ends (e.g. recreated on rotation) must not navigate.
        handler.removeCallbacksAndMessages(null);
    }

    private void goToHome() {
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void goToPrivacyTip() {
        Intent intent = new Intent(this, PrivacyTipActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private boolean isProtocolAgreed() {
        // Set to true by PrivacyTipActivity when the user accepts.
        return AppUtils.getBoolean(this, "pref_agree_protocol");
    }

    private void navigateNext() {
        if (isProtocolAgreed()) {
            goToHome();
        } else {
            goToPrivacyTip();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Back is ignored, so the splash cannot be closed before it navigates on.
     */
    @Override
    public void onBackPressed() {

    }
}
