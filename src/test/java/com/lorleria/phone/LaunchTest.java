/*
 * Runs the app's launch through RunApp's helpers on a fresh install: the privacy screen comes
 * first, agreeing opens home, and a later launch goes straight home.
 */
package com.lorleria.phone;

import static org.junit.Assert.assertEquals;

import com.lorleria.phone.act.PrivacyTipActivity;
import com.xsldx.shining.phone.flash.call.screen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void freshInstallShowsPrivacyGateThenAgreementGoesHomeAndStays() throws Exception {
        android.app.Activity gate = RunApp.launch();
        assertEquals(PrivacyTipActivity.class, gate.getClass());

        gate.findViewById(R.id.protocol_start).performClick();
        assertEquals(HomeActivity.class, RunApp.startNext().getClass());

        // A second launch skips the privacy screen, so the agreement persists from one launch to
        // the next.
        assertEquals(HomeActivity.class, RunApp.launch().getClass());
    }
}
