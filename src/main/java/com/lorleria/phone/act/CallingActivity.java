package com.lorleria.phone.act;

import android.os.Bundle;

import com.lorleria.phone.base.BaseFragActivity;
import com.lorleria.phone.call.CallUtils;

/**
 * Fallback answer path of CallUtils.answerCall: sends the headset media key from a foreground
 * activity, then closes.
 */
public class CallingActivity extends BaseFragActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any failure is swallowed; the activity finishes either way, so it never stays on screen.
        try {
            CallUtils.answerByMediaKey(this);
        } catch (Exception e) {
        }
        finish();
    }
}
