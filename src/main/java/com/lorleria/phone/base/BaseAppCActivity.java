/*
 * Base AppCompat activity that points the hardware volume keys at the music stream and calls into
 * the shared AnalyticsManager instance each time the activity resumes or pauses.
 */
package com.lorleria.phone.base;

import android.media.AudioManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.lorleria.phone.analytics.AnalyticsManager;

public class BaseAppCActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // While this activity is in front, the volume keys then adjust media volume rather than
        // the ringer.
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
