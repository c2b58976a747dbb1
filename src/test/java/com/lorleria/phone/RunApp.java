package com.lorleria.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorleria.phone.act.SpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The README's start command: runs the app in its host (Robolectric, with the manifest's App) from the
 * launcher SpActivity, lets the 2 s splash pass and prints the activity that shows next and its visible texts.
 * With -Dstart.agree=true it first agrees in the privacy gate, then launches again.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    /** Launches SpActivity, lets the splash pass and starts the activity it opens. */
    public static Activity launch() throws Exception {
        // The 2 s idle covers the splash delay; with a shorter idle, no activity has been started
        // yet and startNext fails.
        Robolectric.buildActivity(SpActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return startNext();
    }

    /** Starts the activity that the app asked for last, as the host would. */
    @SuppressWarnings("unchecked")
    public static Activity startNext() throws Exception {
        // Takes the started intent off Robolectric's queue. It is null if nothing was started, and
        // then this throws.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    @Test
    public void start() throws Exception {
        Activity shown = launch();
        // Boolean.getBoolean reads the system property -Dstart.agree.
        if (Boolean.getBoolean("start.agree")) {
            shown.findViewById(com.xsldx.shining.phone.flash.call.screen.R.id.protocol_start).performClick();
            shown = launch();
        }
        System.out.println("Showing: " + shown.getClass().getName());
        print(shown.getWindow().getDecorView());
    }

    /**
     * Depth-first in child order. A hidden view's whole subtree is skipped, so only what the user
     * sees is printed.
     */
    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
