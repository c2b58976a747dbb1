/*
 * Plays the phone's part under Robolectric: each test delivers telephony broadcasts to the
 * receivers the manifest declares and checks the app's reply, from started activities and services
 * and views added to the WindowManager to its broadcasts, torch toggles and call-end screen. setUp
 * builds a phone with a carrier the remote rule names, a contacts provider, overlay permission and
 * a back camera with flash whose torch changes are recorded. ring forces SDK 27 and starts
 * InCallActivity and InCallWindowService by hand, and tearDown restores the SDK level and the
 * config.
 */
package com.lorleria.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.support.v7.app.AlertDialog;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.lorleria.phone.act.InCallActivity;
import com.lorleria.phone.act.PhoneFinishActivity;
import com.lorleria.phone.model2.CallLogInfo;
import com.lorleria.phone.ser.NotificationServiceV18;
import com.lorleria.phone.callui.SettingsManager;
import com.lorleria.phone.model2.ThemeInfo;
import com.lorleria.phone.ser.InCallWindowService;
import com.lorleria.phone.store.ThemeDao;
import com.lorleria.phone.util.AppUtils;
import com.lorleria.phone.view.VideoPlayerView;
import com.xsldx.shining.phone.flash.call.screen.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The telephony broadcasts a phone sends, through the app's receiver, screens and overlay. */
@RunWith(RobolectricTestRunner.class)
public class CallJobsTest {
    /**
     * Ann matches both query kinds, Bo only a number query with this exact spelling, and the
     * stranger matches nothing, so his name shows empty.
     */
    static final String ANN = "5550101", BO = "+1 555 0102", STRANGER = "5550199";

    /** Contacts: Ann (id 7, with a photo) by PhoneLookup and by number; Bo (id 8) only by his exact stored number. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String sel, String[] args, String order) {
            // A phone_lookup query takes the number from the URI's last segment and answers in the
            // caller's projection; any other query takes it from the first selection argument and
            // answers with contact_id and display_name.
            boolean lookup = uri.getPath().startsWith("/phone_lookup");
            MatrixCursor c = new MatrixCursor(lookup ? projection : new String[]{"contact_id", "display_name"});
            String number = lookup ? uri.getLastPathSegment() : args[0];
            if (ANN.equals(number)) {
                // MatrixCursor.addRow throws unless the row length equals the column count, so the
                // lookup row only fits a four-column projection in the order id, number, name,
                // photo.
                c.addRow(lookup ? new Object[]{7, ANN, "Ann Lee", "content://photos/7"} : new Object[]{7, "Ann Lee"});
            } else if (!lookup && BO.equals(number)) {
                c.addRow(new Object[]{8, "Bo Day"});
            }
            // Unknown numbers get an empty cursor, never null.
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    Application app;
    int sdk;
    /**
     * Every torch on/off change in the order reported; synchronized because the tests read it
     * while polling with sleeps.
     */
    final List<Boolean> torch = Collections.synchronizedList(new ArrayList<Boolean>());

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Kept so tearDown can undo the SDK_INT that ring overwrites.
        sdk = Build.VERSION.SDK_INT;
        // ThemeDao and SettingsManager keep the context of the first test that touched them.
        ThemeDao.context = app;
        // Cleared so the next getInstance builds a manager with this test's application.
        ReflectionHelpers.setStaticField(SettingsManager.class, "instance", null);
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkOperatorName("Test Mobile");
        // The rule's carrier list holds the operator name set above, in lower case; with this rule
        // the call-end screen is expected to open.
        remoteRule("{'CFS_config':{'cah':{'e':1,'attr':['test mobile']}}}");
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.READ_PHONE_STATE);
        // Contact queries to the contacts authority reach the Contacts provider above.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        ShadowSettings.setCanDrawOverlays(true);
        // One back-facing camera, id "0", reporting a flash unit, so the app has a torch to blink.
        CameraCharacteristics flash = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(flash).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        CameraManager cameras = app.getSystemService(CameraManager.class);
        ((ShadowCameraManager) Shadow.extract(cameras)).addCamera("0", flash);
        // With a null handler the callback runs on the current thread's looper; each on/off change
        // lands in torch.
        cameras.registerTorchCallback(new CameraManager.TorchCallback() {
            @Override public void onTorchModeChanged(String id, boolean on) { torch.add(on); }
        }, null);
    }

    @After
    public void tearDown() throws Exception {
        // Build.VERSION.SDK_INT is a static field that ring sets to 27; without this, later tests
        // would keep that value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        new ConfigAdsJobsTest().freshConfig();
    }

    /** A new process's remote config: the phone's next broadcast reads the call-assistant rule from it. */
    static void remoteRule(String json) throws Exception {
        new ConfigAdsJobsTest().freshConfig();
        ConfigAdsJobsTest.config(json);
    }

    /** The host's part: hands a phone broadcast to the receivers the manifest declares for it. */
    void deliver(Intent intent) throws Exception {
        // Receivers are created fresh for each broadcast by class name, which needs a public
        // no-argument constructor, and each gets the application as its context.
        for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) Class.forName(r.activityInfo.name).newInstance()).onReceive(app, intent);
        }
        // Runs the work the receivers posted to the main looper, so assertions see its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void phoneState(String state, String number) throws Exception {
        // The tests pass a null number with OFFHOOK and IDLE.
        deliver(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
    }

    /** Rings below Android P, opens InCallActivity and does the host's part for the service it starts. */
    ServiceController<InCallWindowService> ring(String number) throws Exception {
        // 27 is the level below Android P, so the app takes its pre-P ringing path.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, number);
        // getNextStartedActivity removes the intent it returns, so a later call sees only newer
        // starts.
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(InCallActivity.class.getName(), open.getComponent().getClassName());
        // Robolectric does not enforce it: a device refuses an activity started from the application without it.
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Only onCreate runs, and that alone must start the service checked next.
        Robolectric.buildActivity(InCallActivity.class, open).create();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(number, start.getStringExtra(Intent.EXTRA_TEXT));
        // The service is built from the intent the activity started and given one start command
        // with flags 0 and start id 0.
        ServiceController<InCallWindowService> service = Robolectric.buildService(InCallWindowService.class, start).create().startCommand(0, 0);
        // Runs posted work, such as adding the overlay the tests read next.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    List<View> overlays() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
    }

    boolean broadcast(String action) {
        // Scans every broadcast sent since the test began, so a match may come from an earlier
        // step.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) return true;
        }
        return false;
    }

    static ThemeInfo theme(String name, boolean selected) {
        ThemeInfo t = new ThemeInfo();
        // The id is the md5 of the name, the same value AppUtils.getThemeFilePath names theme
        // files by.
        t.setId(AppUtils.md5(name));
        t.setName(name);
        t.setType("video");
        // The path only needs to reach the player's video tag, where the tests compare it.
        t.setFilePath("/themes/" + name + ".mp4");
        t.setSelected(selected);
        ThemeDao.getInstance().insertTheme(t);
        return t;
    }

    /** Builds the call-end screen the app asked for. */
    PhoneFinishActivity finishScreen() {
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(PhoneFinishActivity.class.getName(), next.getComponent().getClassName());
        // setup takes the activity through create, start, resume and visible, so its views can be
        // read and clicked.
        return Robolectric.buildActivity(PhoneFinishActivity.class, next).setup().get();
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    @Test
    public void ringingShowsBoundThemeNameAndRingTorchBlinksBackHidesIdleStopsAll() throws Exception {
        theme("current", true);
        Map<String, String> bound = new HashMap<>();
        // Contact id 7, as a string key, is bound to annsTheme's id, so Ann's call shows it
        // instead of the selected theme.
        bound.put("7", theme("annsTheme", false).getId());
        ThemeDao.getInstance().saveContacts(bound);

        ServiceController<InCallWindowService> service = ring(ANN);
        View overlay = overlays().get(0);
        assertEquals("Ann Lee", text(overlay, R.id.caller_name));
        assertEquals(ANN, text(overlay, R.id.caller_number));
        assertEquals("/themes/annsTheme.mp4", ((VideoPlayerView) overlay.findViewById(R.id.animation_view)).getVideoTag());
        // A non-null acceptRotateAnimator shows the accept button's animation was built.
        assertNotNull(ReflectionHelpers.getField(overlay.findViewById(R.id.call_action_view), "acceptRotateAnimator"));
        assertTrue(broadcast("com.lorleria.phone.intent.action.SHOW_INCALL_VIEW"));
        // The torch blinks off the main looper, so the test polls real time: up to 100 tries of 30
        // ms, about 3 s, until both on and off have been seen.
        for (int i = 0; i < 100 && !(torch.contains(true) && torch.contains(false)); i++) {
            Thread.sleep(30);
        }
        assertTrue(torch.contains(true) && torch.contains(false));

        assertTrue(overlay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        // Advances the main looper two seconds so delayed work, such as removing the overlay,
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(overlays().isEmpty());
        assertTrue(broadcast("com.lorleria.phone.intent.action.HIDE_INCALL_VIEW"));

        // The idle broadcast must stop the service and the torch.
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTorchStopped();
        service.destroy();
    }

    void assertTorchStopped() throws InterruptedException {
        // Two 300 ms windows: an unchanged count across the second means blinking has stopped, and
        // the last recorded state must be off; with no toggle at all, torch.get(-1) throws.
        Thread.sleep(300);
        int toggles = torch.size();
        Thread.sleep(300);
        assertEquals(toggles, torch.size());
        assertFalse(torch.get(toggles - 1));
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void strangerSeesCurrentThemeOffhookRemovesOverlayFlashScreenOffShowsNothing() throws Exception {
        theme("current", true);
        ServiceController<InCallWindowService> service = ring(STRANGER);
        View overlay = overlays().get(0);
        // The stranger has no contact row, so the name is empty and the selected theme plays.
        assertEquals("", text(overlay, R.id.caller_name));
        assertEquals(STRANGER, text(overlay, R.id.caller_number));
        assertEquals("/themes/current.mp4", ((VideoPlayerView) overlay.findViewById(R.id.animation_view)).getVideoTag());

        // Answering (OFFHOOK) stops the service before idle arrives.
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        // Overlay removal and the HIDE broadcast are checked only after the service is destroyed
        // and two seconds of looper time pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(overlays().isEmpty());
        assertTrue(broadcast("com.lorleria.phone.intent.action.HIDE_INCALL_VIEW"));
        assertTorchStopped();
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);

        // Drops earlier starts so the assertNull below sees only this second ring.
        shadowOf(app).clearNextStartedActivities();
        // commit writes at once, so the receiver reads the disabled setting on the very next
        // broadcast.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_color_flash_screen_enabled", false).commit();
        torch.clear();
        // SDK_INT is still 27 from ring, so this ring takes the same path as the first, now with
        // the flash screen off.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, STRANGER);
        assertNull(shadowOf(app).getNextStartedActivity());
        // Gives any torch blinking 300 ms to show before checking that none happened.
        Thread.sleep(300);
        assertTrue(torch.isEmpty());
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
    }

    /** A call notification as a dialer posts it, with an action per title that broadcasts the title. */
    static StatusBarNotification callNotification(Context context, String... titles) {
        // This Notification.Builder constructor takes a channel id and needs API 26 or higher.
        Notification.Builder builder = new Notification.Builder(context, "calls");
        for (String title : titles) {
            // Each action broadcasts an Intent whose action is the title, so broadcast(title)
            // shows which button the app pressed; the title's hash is the request code.
            builder.addAction(new Notification.Action.Builder(null, title,
                    PendingIntent.getBroadcast(context, title.hashCode(), new Intent(title), PendingIntent.FLAG_IMMUTABLE)).build());
        }
        return new StatusBarNotification("dialer", "dialer", 1, null, 0, 0, builder.build(), Process.myUserHandle(), null, 0);
    }

    /** Records what the app asks of TelecomManager. */
    @Implements(TelecomManager.class)
    public static class Telecom extends ShadowTelecomManager {
        /**
         * Static, so it outlives test instances; the test zeroes it before use.
         */
        static int accepted;
        @Implementation @Override protected void acceptRingingCall() { accepted++; }
    }

    @Test
    @Config(shadows = Telecom.class)
    public void acceptAnswersThroughTelecomAndCaughtActionRejectSendsCaughtDecline() throws Exception {
        // The listener sees the dialer's notification, with Decline and Answer actions, before any
        // call rings.
        Robolectric.buildService(NotificationServiceV18.class).create().get().onNotificationPosted(callNotification(app, "Decline", "Answer"));
        // AppUtils.hasNotificationAccess looks for the package name followed by "/" in this
        // setting; flattenToString yields package/class, which matches.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotificationServiceV18.class).flattenToString());
        theme("current", true);
        Telecom.accepted = 0;

        ServiceController<InCallWindowService> service = ring(STRANGER);
        overlays().get(0).findViewById(R.id.accept_call).performClick();
        // Accept goes through TelecomManager and also fires the notification's Answer action,
        // never Decline.
        assertEquals(1, Telecom.accepted);
        assertTrue(broadcast("Answer"));
        assertFalse(broadcast("Decline"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);

        service = ring(STRANGER);
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // The last view is the newest, so an overlay left from the first call is not clicked.
        overlays().get(overlays().size() - 1).findViewById(R.id.reject_call).performClick();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // The reject ends the call on a thread of its own: wait for it before reading the broadcasts.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Each thread started after the snapshot gets up to 5 s to finish.
            if (!before.contains(t)) t.join(5000);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(broadcast("Decline"));
        assertEquals(1, Telecom.accepted);
        service.destroy();
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
    }

    @Test
    public void answeredCallEndsOnCallEndScreenWithNameAndDurationMissedCallInRed() throws Exception {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, ANN);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        // A real one-second pause, since the duration comes from wall-clock timestamps.
        Thread.sleep(1000);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        PhoneFinishActivity end = finishScreen();
        CallLogInfo ci = (CallLogInfo) end.getIntent().getSerializableExtra("extra_callinfo");
        long duration = ci.getLastModified() - ci.getTimestamp();
        assertTrue(ci.getTimestamp() > 0 && duration >= 1000);
        assertEquals("Call ended", text(end, R.id.alert_call_hint1));
        assertEquals("Ann Lee", text(end, R.id.alert_main_text));
        // The expected text comes from CallRulesTest.duration for the same milliseconds.
        assertEquals(CallRulesTest.duration(duration), text(end, R.id.alert_call_hint3));
        end.findViewById(R.id.alert_action_btn).performClick();
        // The message button opens an smsto: URI with the caller's number.
        assertEquals(Uri.parse("smsto:" + ANN), shadowOf(app).getNextStartedActivity().getData());
        assertTrue(end.isFinishing());

        phoneState(TelephonyManager.EXTRA_STATE_RINGING, STRANGER);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        end = finishScreen();
        assertEquals("Missed call", text(end, R.id.alert_call_hint1));
        assertEquals(STRANGER, text(end, R.id.alert_main_text));
        // A missed call shows the number in opaque red, 0xFFFF0000.
        assertEquals(0xFFFF0000, ((TextView) end.findViewById(R.id.alert_main_text)).getCurrentTextColor());
        end.findViewById(R.id.alert_callback_btn).performClick();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:" + STRANGER), call.getData());
        assertTrue(end.isFinishing());
    }

    @Test
    public void callOfOverAnHourShowsItsHoursInTheDuration() {
        CallLogInfo ci = new CallLogInfo();
        ci.setCallType(CallLog.Calls.INCOMING_TYPE);
        ci.setContactName("Ann Lee");
        // 4,725,000 - 1,000,000 = 3,725,000 ms = 3725 s = 1 h 2 min 5 s, shown as 1:02:05 with
        // zero-padded minutes and seconds.
        ci.setTimestamp(1_000_000);
        ci.setLastModified(4_725_000);
        Intent open = new Intent(app, PhoneFinishActivity.class).putExtra("extra_callinfo", ci);
        PhoneFinishActivity end = Robolectric.buildActivity(PhoneFinishActivity.class, open).setup().get();
        assertEquals("Duration 1:02:05", text(end, R.id.alert_call_hint3));
    }

    @Test
    public void callEndMenuTurnsAssistantOffAndThenNoScreenOpens() throws Exception {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, STRANGER);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        PhoneFinishActivity end = finishScreen();
        assertTrue(end.findViewById(R.id.alert_more_btn).isShown());
        end.findViewById(R.id.alert_more_btn).performClick();
        // The menu is a popup window holding a ListView; item 0 opens a confirmation dialog whose
        // positive button turns the assistant off.
        ListView menu = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        menu.performItemClick(null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(SettingsManager.getInstance(app).isCallAssistantEnabled());
        assertTrue(end.isFinishing());

        phoneState(TelephonyManager.EXTRA_STATE_RINGING, STRANGER);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        // With the assistant off, the next call ends with no screen at all.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void callEndScreenOpensOnlyWhenTheRemoteRuleAllowsThePhonesCarrier() throws Exception {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, STRANGER);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertEquals("Missed call", text(finishScreen(), R.id.alert_call_hint1));

        // Three rules that refuse: the feature off (e 0), a carrier list without this phone's
        // operator, and no rule at all.
        String[] refusing = {"{'CFS_config':{'cah':{'e':0}}}", "{'CFS_config':{'cah':{'e':1,'attr':['other net']}}}", "{}"};
        for (String rule : refusing) {
            remoteRule(rule);
            phoneState(TelephonyManager.EXTRA_STATE_RINGING, STRANGER);
            phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
            // The rule text is the failure message, naming which rule let a screen open.
            assertNull(rule, shadowOf(app).getNextStartedActivity());
        }
    }

    @Test
    public void outgoingCallShowsAsEndedOutgoingCall() throws Exception {
        // The outgoing-call broadcast carries the dialled number; the OFFHOOK and IDLE that follow
        // make it an ended outgoing call.
        deliver(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, STRANGER));
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        PhoneFinishActivity end = finishScreen();
        assertEquals(CallLog.Calls.OUTGOING_TYPE, ((CallLogInfo) end.getIntent().getSerializableExtra("extra_callinfo")).getCallType());
        assertEquals("Call ended", text(end, R.id.alert_call_hint1));
        assertEquals(STRANGER, text(end, R.id.alert_main_text));
        end.findViewById(R.id.alert_close_btn).performClick();
        assertTrue(end.isFinishing());
    }
}
