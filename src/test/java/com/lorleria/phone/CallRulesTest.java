/*
 * Drives the app's call handling under Robolectric and checks what leaves it: the call record
 * handed to the call-end screen, the name and duration that screen shows, the broadcasts sent from
 * a call notification's actions, the video player's life cycle and contact lookup. Results are
 * read by draining Robolectric's queues of started activities and sent broadcasts, so each read
 * sees only what happened since the last.
 */
package com.lorleria.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.lorleria.phone.act.CallingActivity;
import com.lorleria.phone.act.PhoneFinishActivity;
import com.lorleria.phone.call.CallUtils;
import com.lorleria.phone.call.NotificationActionHelper;
import com.lorleria.phone.callui.CallStateManager;
import com.lorleria.phone.callui.SettingsManager;
import com.lorleria.phone.callui.UiConfigManager;
import com.lorleria.phone.callui.VideoPlayerManager;
import com.lorleria.phone.contact.ContactLookup;
import com.lorleria.phone.model2.CallLogInfo;
import com.lorleria.phone.model2.ContactInfo;
import com.xsldx.shining.phone.flash.call.screen.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The rules the call jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class CallRulesTest {
    /**
     * Short names for the platform call states used in the state sequences below.
     */
    static final int IDLE = TelephonyManager.CALL_STATE_IDLE, RINGING = TelephonyManager.CALL_STATE_RINGING,
            OFFHOOK = TelephonyManager.CALL_STATE_OFFHOOK;
    Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        CallJobsTest.remoteRule("{'CFS_config':{'cah':{'e':1}}}");
        // The call-assistant rule is read only by refreshCfsConfig; before it,
        // shouldShowCallAssistant answers false.
        UiConfigManager.getInstance(app).refreshCfsConfig();
        // SettingsManager keeps the context of the first test that touched it.
        ReflectionHelpers.setStaticField(SettingsManager.class, "instance", null);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Serves CallJobsTest's contact rows at the contacts authority, so by number only Ann Lee
        // (id 7) and Bo Day (id 8) are found.
        Robolectric.setupContentProvider(CallJobsTest.Contacts.class, ContactsContract.AUTHORITY);
    }

    @After
    public void tearDown() throws Exception {
        // Drops the config singleton and the file setting so setUp's rule does not reach the next
        // test.
        new ConfigAdsJobsTest().freshConfig();
    }

    /** The call the app handed to the call-end screen, or null when it opened none. */
    CallLogInfo ended() {
        // Pops the oldest started activity, so a second read with nothing new started gives null.
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : (CallLogInfo) next.getSerializableExtra("extra_callinfo");
    }

    @Test
    public void callStateManagerInfersTypeKeepsNumberAndStartsCleanAfterEachCall() {
        CallStateManager calls = CallStateManager.getInstance();
        calls.updateCallState(CallJobsTest.ANN, CallLog.Calls.MISSED_TYPE, RINGING);
        calls.updateCallState("", 0, OFFHOOK);
        calls.setCallTimes(1000, 0);
        calls.setCallTimes(0, 66000);
        calls.onCallEnded(IDLE, null);
        CallLogInfo call = ended();
        assertEquals(CallLog.Calls.INCOMING_TYPE, call.getCallType());
        assertEquals(CallJobsTest.ANN, call.getPhoneNumber());
        assertEquals(1000, call.getTimestamp());
        assertEquals(66000, call.getLastModified());
        // A second end opens nothing: each ended call clears the state.
        calls.onCallEnded(IDLE, null);
        assertNull(ended());

        // Off-hook with no ringing first is outgoing, and the times start again at zero.
        calls.updateCallState(null, 0, OFFHOOK);
        calls.onCallEnded(IDLE, null);
        call = ended();
        assertEquals(CallLog.Calls.OUTGOING_TYPE, call.getCallType());
        assertNull(call.getPhoneNumber());
        assertEquals(0, call.getTimestamp());

        calls.updateCallState(CallJobsTest.STRANGER, CallLog.Calls.MISSED_TYPE, RINGING);
        // An end reported while still ringing is ignored; only idle ends the call, as missed.
        calls.onCallEnded(RINGING, null);
        assertNull(ended());
        calls.onCallEnded(IDLE, null);
        assertEquals(CallLog.Calls.MISSED_TYPE, ended().getCallType());

        SettingsManager.getInstance(app).setCallAssistantEnabled(false);
        calls.updateCallState(CallJobsTest.STRANGER, CallLog.Calls.MISSED_TYPE, RINGING);
        // With the assistant off the call still ends and is cleared, so turning it back on brings
        // no screen.
        calls.onCallEnded(IDLE, null);
        assertNull(ended());
        SettingsManager.getInstance(app).setCallAssistantEnabled(true);
        calls.onCallEnded(IDLE, null);
        assertNull(ended());
    }

    /**
     * Opens the call-end screen through create, start and resume; -1 marks a dial time or duration
     * the screen must work out itself.
     */
    PhoneFinishActivity finishScreen(String number, String name, long dialTime, long duration, long timestamp, long lastModified) {
        CallLogInfo call = new CallLogInfo();
        call.setCallType(CallLog.Calls.INCOMING_TYPE);
        call.setPhoneNumber(number);
        call.setContactName(name);
        call.setDialTime(dialTime);
        call.setDuration(duration);
        call.setTimestamp(timestamp);
        call.setLastModified(lastModified);
        return Robolectric.buildActivity(PhoneFinishActivity.class,
                new Intent(app, PhoneFinishActivity.class).putExtra("extra_callinfo", call)).setup().get();
    }

    static String[] shown(PhoneFinishActivity screen) {
        return new String[]{((TextView) screen.findViewById(R.id.alert_main_text)).getText().toString(),
                ((TextView) screen.findViewById(R.id.alert_call_hint3)).getText().toString()};
    }

    static String duration(long ms) {
        // 65000 ms gives "Duration 01:05": whole minutes, then the seconds left over.
        return String.format("Duration %02d:%02d", ms / 60000, ms / 1000 % 60);
    }

    @Test
    public void callEndScreenFillsMissingNameAndDuration() {
        // Name from contacts; duration from lastModified minus timestamp, 1065000 - 1000000 =
        // 65000 ms.
        String[] ann = shown(finishScreen(CallJobsTest.ANN, null, -1, -1, 1000000, 1065000));
        assertEquals("Ann Lee", ann[0]);
        assertEquals(duration(65000), ann[1]);
        // No number reads Unknown, and a zero timestamp gives 00:00 rather than the 5000 ms span.
        String[] unknown = shown(finishScreen(null, null, -1, -1, 0, 5000));
        assertEquals("Unknown", unknown[0]);
        assertEquals(duration(0), unknown[1]);
        // Values already in the record win over the lookup and the span.
        String[] complete = shown(finishScreen(CallJobsTest.ANN, "Bo", 5, 3000, 1000000, 1065000));
        assertEquals("Bo", complete[0]);
        assertEquals(duration(3000), complete[1]);
        // Without a call record the screen finishes at once.
        assertTrue(Robolectric.buildActivity(PhoneFinishActivity.class, new Intent(app, PhoneFinishActivity.class)).setup().get().isFinishing());
    }

    @Test
    public void callBackOpensTheDialerWhenCallingCannotStart() {
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "dialer";
        dialer.activityInfo.name = "dialer.Dial";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + CallJobsTest.STRANGER)), dialer);
        // With this on, starting an intent that nothing resolves throws, so the registered dial
        // intent for the number is the only way out; the screen must then close.
        shadowOf(app).checkActivities(true);
        PhoneFinishActivity screen = finishScreen(CallJobsTest.STRANGER, null, -1, -1, 0, 0);
        screen.findViewById(R.id.alert_callback_btn).performClick();
        assertEquals(Intent.ACTION_DIAL, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(screen.isFinishing());
    }

    List<String> sent() {
        // Runs posted work so queued broadcasts go out; clearing them below makes each read see
        // only newer ones.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            actions.add(i.getAction());
        }
        shadowOf(app).clearBroadcastIntents();
        return actions;
    }

    @Test
    public void callNotificationActionsAreCaughtByTitleInAnyListedLanguageAndCase() {
        NotificationActionHelper actions = NotificationActionHelper.getInstance();
        // Titles are matched whatever their case, and the test's notification gives each action
        // its title as the intent action.
        actions.scanActions(CallJobsTest.callNotification(app, "ANTWORTEN", "ablehnen"));
        actions.performAnswer();
        actions.performDecline();
        assertEquals(List.of("ANTWORTEN", "ablehnen"), sent());

        // Snooze is no answer title, so the earlier answer action stays; the new decline replaces
        // the old one.
        actions.scanActions(CallJobsTest.callNotification(app, "Snooze", "拒绝"));
        actions.performAnswer();
        actions.performDecline();
        assertEquals(List.of("ANTWORTEN", "拒绝"), sent());

        // This platform's ITelephony has no endCall: ending still sends the caught decline and throws nothing.
        CallUtils.endCall();
        assertEquals(List.of("拒绝"), sent());
    }

    @Test
    public void mediaKeyAnswerSendsNoHeadsetUnplugOffHtc() {
        // Drains earlier broadcasts so only those from starting the calling screen are checked.
        sent();
        Robolectric.buildActivity(CallingActivity.class).setup();
        assertFalse(sent().contains(Intent.ACTION_HEADSET_PLUG));
    }

    @Test
    public void videoPlayerPausesAndPlaysAgainAfterRelease() {
        VideoPlayerManager player = VideoPlayerManager.getInstance();
        player.release();
        player.pause();
        // A 1000 ms clip registered at this path lets Robolectric's player prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/v.mp4"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        player.play(new SurfaceTexture(0), "/v.mp4", null);
        shadowOf(Looper.getMainLooper()).idle();
        player.pause();
        player.release();
        // Release must leave the player able to play again, keeping the new path.
        player.play(new SurfaceTexture(0), "/v.mp4", null);
        assertEquals("/v.mp4", player.getVideoPath());
        player.release();
    }

    @Test
    public void contactLookupByPhoneLookupThenByExactNumberAndNothingWithoutPermission() {
        ContactLookup lookup = new ContactLookup(app);
        // Found by phone lookup: photo from the row's photo URI, not from a content URI.
        ContactInfo ann = lookup.findContact(CallJobsTest.ANN);
        assertEquals(7, ann.getContactId());
        assertEquals("Ann Lee", ann.getContactName());
        assertEquals("content://photos/7", ann.getPhotoUri());
        assertFalse(ann.isFromContentUri());

        // Found by the exact-number query: photo URI built from contact id 8.
        ContactInfo bo = lookup.findContact(CallJobsTest.BO);
        assertEquals(8, bo.getContactId());
        assertEquals("Bo Day", bo.getContactName());
        assertEquals("content://com.android.contacts/contacts/8", bo.getPhotoUri());
        assertTrue(bo.isFromContentUri());

        assertNull(lookup.findContact(CallJobsTest.STRANGER));
        // Without the permission even a known number finds nothing.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        assertNull(lookup.findContact(CallJobsTest.ANN));
    }
}
