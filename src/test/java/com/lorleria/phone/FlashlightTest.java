/*
 * Drives the flashlight screen on a simulated device whose back camera has a flash: on and off
 * with sounds, the mode picker's blink speeds and SOS pattern, skins, the older camera path, and
 * the sound service. A torch callback logs each state change with its time. Tests wait for a count
 * of calls with awaitCalls and then compare states and gaps by index, and drag returns the count
 * before a pick so later indexes are relative to it. Prepared asset offsets and created players
 * show which sound ran, and screens built by open are torn down after each test.
 */
package com.lorleria.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.lorleria.phone.act.SuperLightActivity;
import com.lorleria.phone.ser.FlashlightSoundService;
import com.lorleria.phone.util.AppUtils;
import com.xsldx.shining.phone.flash.call.screen.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The flashlight on a device with a back camera that has a flash. */
@RunWith(RobolectricTestRunner.class)
public class FlashlightTest {

    private Application app;
    private CameraManager cameras;
    /** Every torch call: its state and System.nanoTime(), from the flash thread. */
    private final List<Boolean> states = Collections.synchronizedList(new ArrayList<Boolean>());
    /**
     * Filled in step with states, so index k in both lists is the same call.
     */
    private final List<Long> times = Collections.synchronizedList(new ArrayList<Long>());
    /** Start offsets of the sound assets prepared, in order, and the players made. */
    private final List<Long> prepared = new ArrayList<>();
    private final List<MediaPlayer> players = new ArrayList<>();
    private final List<ActivityController<SuperLightActivity>> opened = new ArrayList<>();

    @Before
    public void giveDeviceAFlash() {
        app = RuntimeEnvironment.getApplication();
        cameras = app.getSystemService(CameraManager.class);
        // Camera 0 faces back and reports a flash, and the package manager reports the flash
        // feature, so checks through either one find a flashlight.
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(cameras).addCamera("0", back);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // The callback runs on the flash thread; the time goes in first, so whenever states holds
        // an entry its time is already there.
        cameras.registerTorchCallback(new CameraManager.TorchCallback() {
            @Override
            public void onTorchModeChanged(String cameraId, boolean enabled) {
                synchronized (states) {
                    times.add(System.nanoTime());
                    states.add(enabled);
                }
            }
        }, null);

        // Each asset the sound service prepares is reported by its start offset in the package,
        // the number offsetOf gives for a named asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            prepared.add(offset);
            return "asset@" + offset;
        });
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // The host's part of bindService: the service runs and hands its binder over.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FlashlightSoundService.class),
                Robolectric.buildService(FlashlightSoundService.class).create().get().onBind(null));
    }

    @After
    public void closeScreens() {
        // Ends every opened screen so none keeps running into the next test.
        for (ActivityController<SuperLightActivity> c : opened) {
            c.pause().stop().destroy();
        }
    }

    @Test
    public void flashlightFromHome() throws Exception {
        // Home's tap may start other screens as well; intents are read until the flashlight
        // screen's intent turns up.
        Robolectric.buildActivity(HomeActivity.class).setup().get().findViewById(R.id.home_flashlight).performClick();
        Intent next;
        do {
            next = shadowOf(app).getNextStartedActivity();
        } while (!next.getComponent().getClassName().equals(SuperLightActivity.class.getName()));
        SuperLightActivity light = open(next);
        awaitCalls(1);
        assertTrue(torch());

        // While lit, ivLightOn shows: it turns the light off, with the off sound.
        light.findViewById(R.id.ivLightOn).performClick();
        assertFalse(torch());
        // The newest prepared offset identifies the sound that just played.
        assertEquals(offsetOf("sound_off.mp3"), (long) last(prepared));
        assertTrue(last(players).isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        light.findViewById(R.id.ivLightOff).performClick();
        assertTrue(torch());
        assertEquals(offsetOf("sound_on.mp3"), (long) last(prepared));

        // A speed (one row up from steady: 200 ms) blinks; scrolling clicks.
        int from = drag(light, 2);
        assertEquals(offsetOf("switch_level.mp3"), (long) last(prepared));
        // Two calls after the first post-pick call are compared; differing states show the light
        // blinking.
        awaitCalls(from + 3);
        assertNotEquals(states.get(from + 1), states.get(from + 2));

        light.findViewById(R.id.ivSkin).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView skins = popup.getContentView().findViewById(R.id.skin_rv);
        assertEquals(4, skins.getAdapter().getItemCount());
        // Picking the second skin closes the popup and colours the screen; skin_select_1 is read
        // as a colour, and the stored preference is its resource id, which a new screen reads
        // back.
        skins.getChildAt(1).performClick();
        assertFalse(popup.isShowing());
        int skin1 = app.getResources().getColor(R.drawable.skin_select_1);
        assertEquals(skin1, ((ColorDrawable) light.findViewById(R.id.linSkin).getBackground()).getColor());
        assertEquals(R.drawable.skin_select_1, AppUtils.getInt(app, "currentSkin", 0));
        SuperLightActivity again = open(new Intent(app, SuperLightActivity.class));
        assertEquals(skin1, ((ColorDrawable) again.findViewById(R.id.linSkin).getBackground()).getColor());

        // Without the flash feature, a new screen finishes itself at once.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        assertTrue(open(new Intent(app, SuperLightActivity.class)).isFinishing());
    }

    @Test
    public void pickerPositionsSetBlinkHalfPeriodsAndSteady() throws Exception {
        SuperLightActivity light = open(new Intent(app, SuperLightActivity.class));
        // Starting at position 3 (steady), each row down picks the position above: 1, 0, 6, 5, 4, then 3.
        int[] halfPeriods = {200, 250, 333, 500, 1000};
        for (int i = 0; i < halfPeriods.length; i++) {
            // The half-periods follow the positions in that order, so 200 ms belongs to position 1
            // and 1000 ms to position 4.
            int from = drag(light, i == 0 ? 2 : 1);
            awaitCalls(from + 4);
            // The shorter of two gaps, so that one pause of the machine does not count as the blink.
            long gap = Math.min(times.get(from + 2) - times.get(from + 1), times.get(from + 3) - times.get(from + 2)) / 1000000;
            assertNotEquals(states.get(from + 1), states.get(from + 2));
            assertTrue(halfPeriods[i] + " ms blink took " + gap, gap >= halfPeriods[i] && gap < halfPeriods[i] + 250);
        }
        // One more row returns from 4 to 3, steady, where the next three calls all turn the torch
        // on.
        int from = drag(light, 1);
        awaitCalls(from + 4);
        assertEquals(Arrays.asList(true, true, true), states.subList(from + 1, from + 4));
    }

    @Test
    public void sosRunsThreeShortThreeLongThreeShort() throws Exception {
        SuperLightActivity light = open(new Intent(app, SuperLightActivity.class));
        int from = states.size();
        drag(light, 1); // position 2
        // Steady mode only turns the torch on: the first "off" starts the SOS.
        while (awaitCalls(from + 1) && states.get(from)) {
            // awaitCalls returns true or fails, so only the state decides; each on call moves from
            // forward by one.
            from++;
        }
        awaitCalls(from + 19);
        StringBuilder seen = new StringBuilder();
        for (int k = from; k < from + 18; k++) {
            long ms = (times.get(k + 1) - times.get(k)) / 1000000;
            // Each call is classed by its state and the time until the next call: on for 600 ms or
            // more is L, shorter on is S; off for 1000 ms or more is an underscore, shorter off a
            // dot. So the first off is a long pause, followed by three short, three long and three
            // short flashes.
            seen.append(states.get(k) ? (ms >= 600 ? "L" : "S") : (ms >= 1000 ? "_" : "."));
        }
        assertEquals("_S.S.S.L.L.L.S.S.S", seen.toString());
    }

    @Test
    public void olderDeviceLightsTheTorchWithTheCameraPreviewRunning() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is 22 only while the screen opens, so it takes the older Camera path, and
        // finally restores it even if opening throws; camera permission is granted first.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        SuperLightActivity light;
        try {
            light = open(new Intent(app, SuperLightActivity.class));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // The screen's private camera field shows torch mode with the preview running; turning the
        // light off sets flash mode off and stops the preview.
        Camera camera = ReflectionHelpers.getField(light, "camera");
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertTrue(shadowOf(camera).isPreviewing());
        light.findViewById(R.id.ivLightOn).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertFalse(shadowOf(camera).isPreviewing());
    }

    @Test
    public void soundServicePreparesOnlyWhenTheIndexChanges() throws Exception {
        FlashlightSoundService.FlashlightBinder sounds = (FlashlightSoundService.FlashlightBinder)
                Robolectric.buildService(FlashlightSoundService.class).create().get().onBind(null);
        // Indexes 1, 1, 2, 2, 0, 1 give four prepares, one per change: 1 is the off sound, 2 the
        // level switch, 0 the on sound. A repeat plays without preparing again, and one player
        // serves them all.
        for (int index : new int[]{1, 1, 2, 2, 0, 1}) {
            sounds.playSound(index);
        }
        assertEquals(Arrays.asList(offsetOf("sound_off.mp3"), offsetOf("switch_level.mp3"),
                offsetOf("sound_on.mp3"), offsetOf("sound_off.mp3")), prepared);
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying());
    }

    private SuperLightActivity open(Intent intent) {
        ActivityController<SuperLightActivity> c = Robolectric.buildActivity(SuperLightActivity.class, intent).setup();
        // Kept for closeScreens; the looper is idled so work posted while opening has run before
        // returning.
        opened.add(c);
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    /** Drags the picker down by rows and lets it settle; returns the number of torch calls before the pick took effect. */
    private int drag(SuperLightActivity light, int rows) {
        View picker = light.findViewById(R.id.sspModePicker);
        // Drags from the centre by a third of the picker's height per row: on a 300 px picker, 2
        // rows move 200 px.
        float x = picker.getWidth() / 2f, y = picker.getHeight() / 2f, dy = rows * picker.getHeight() / 3f;
        long t = SystemClock.uptimeMillis();
        // Down, a move 500 ms later, up at 1000 ms, then a second of looper time for the picker to
        // settle.
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, x, y + dy, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y + dy, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return states.size();
    }

    private boolean awaitCalls(int count) throws InterruptedException {
        // Polls up to 1000 times, 10 ms apart, about 10 s; it fails with the count seen and
        // returns true so it fits in a loop condition.
        for (int i = 0; i < 1000 && states.size() < count; i++) {
            Thread.sleep(10);
        }
        assertTrue("torch calls: " + states.size() + " of " + count, states.size() >= count);
        return true;
    }

    private boolean torch() {
        return shadowOf(cameras).getTorchMode("0");
    }

    private long offsetOf(String asset) throws Exception {
        // The asset's start offset in the package, the same number the data source transform
        // records.
        try (AssetFileDescriptor fd = app.getAssets().openFd(asset)) {
            return fd.getStartOffset();
        }
    }

    private static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }
}
