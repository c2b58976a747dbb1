/*
 * Base FragmentActivity that sends the hardware volume keys to the music stream and calls into the
 * shared AnalyticsManager instance on every resume and pause.
 */
package com.lorleria.phone.base;

import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.lorleria.phone.analytics.AnalyticsManager;

public class BaseFragActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // While this activity is in front, the volume keys then change media volume instead of the
        // ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsManager.getInstance(this).pause();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsManager.getInstance(this).resume();
    }
}
