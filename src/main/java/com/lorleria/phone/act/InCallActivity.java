package com.lorleria.phone.act;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import com.lorleria.phone.base.BaseFragActivity;
import com.lorleria.phone.ser.InCallWindowService;
import com.lorleria.phone.util.Logger;

/**
 * Hands the incoming number (EXTRA_TEXT) to InCallWindowService, which shows the overlay, and
 * closes at once.
 */
public class InCallActivity extends BaseFragActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing intent or extra passes a null number on to the service.
        String phoneNumber = getIntent() != null ? getIntent().getStringExtra(Intent.EXTRA_TEXT) : null;
        Intent service = new Intent(this, InCallWindowService.class);
        service.putExtra(Intent.EXTRA_TEXT, phoneNumber);
        // If the start fails, the error is logged and the activity still closes.
        try {
            // From O the service puts itself in the foreground as soon as it starts.
            ContextCompat.startForegroundService(this, service);
        } catch (Exception e) {
            Logger.log("colorcall", "error : " + e);
        }
        finish();
    }
}
