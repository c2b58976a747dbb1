/*
 * Turns call broadcasts and telephony callbacks into call-state records, an in-call screen and a
 * blinking torch. onReceive handles outgoing-call and phone-state broadcasts. On Android O and
 * later it maps the state string to a telephony constant and feeds the single shared
 * CallStateListener. Below O, register attaches that same listener to TelephonyManager, which then
 * calls it directly. The listener records numbers, types and times in CallStateManager, starts
 * flashing and launches InCallActivity on ringing, and on answer or idle posts STOP_INCALL_VIEW on
 * the EventBus and stops flashing. register sets the static context the listener reads, so it is
 * expected to run before any call state arrives.
 */
package com.lorleria.phone.receiver;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.provider.CallLog;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lorleria.phone.App;
import com.lorleria.phone.act.InCallActivity;
import com.lorleria.phone.analytics.AnalyticsManager;
import com.lorleria.phone.callui.UiConfigManager;
import com.lorleria.phone.callui.CallStateManager;
import com.lorleria.phone.callui.SettingsManager;
import com.lorleria.phone.model.TextHolder;
import com.lorleria.phone.util.AppUtils;
import com.lorleria.phone.util.Logger;

import org.greenrobot.eventbus.EventBus;

public class IncomingCallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent returns at once and also skips the config refresh at the end of the
        // method.
        if (intent == null){
            return;
        }
        String action = intent.getAction();
        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(action)) {
            String phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            // An outgoing call is recorded as outgoing at once; -1 is passed where the ringing
            // path passes the telephony state.
            CallStateManager.getInstance().updateCallState(phoneNumber, CallLog.Calls.OUTGOING_TYPE, -1);
        } else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
            String phoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
            String stateString = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            Logger.log("colorcall", "onReceive state : " + stateString + " , phoneNumber : " + phoneNumber);
            // Only from O on is the broadcast forwarded; below O the listener registered in
            // register already receives each change, so forwarding there too would handle it
            // twice.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Any state string other than the three known ones keeps this IDLE default; a
                // missing EXTRA_STATE (null) fails all three TextUtils.equals checks and is
                // treated as idle.
                int state = TelephonyManager.CALL_STATE_IDLE;
                if (TextUtils.equals(stateString, TelephonyManager.EXTRA_STATE_RINGING)) {
                    state = TelephonyManager.CALL_STATE_RINGING;
                } else if (TextUtils.equals(stateString, TelephonyManager.EXTRA_STATE_IDLE)) {
                    state = TelephonyManager.CALL_STATE_IDLE;
                } else if (TextUtils.equals(stateString, TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                    state = TelephonyManager.CALL_STATE_OFFHOOK;
                }
                // The holder's one instance is the same one register attaches, so both paths share
                // the blinking flag and the camera fields.
                ListenerHolder.listener.onCallStateChanged(state, phoneNumber);
            }
        }
        // Runs for every non-null intent, including actions that matched neither branch.
        UiConfigManager.getInstance(context).refreshCfsConfig();
    }

    /**
     * The listener is created on first use of this holder class; JVM class initialization makes
     * that creation happen once, even across threads.
     */
    private static class ListenerHolder {
        private static final CallStateListener listener = new CallStateListener();
    }

    public static class CallStateListener extends PhoneStateListener {
        /**
         * Written by the call-state thread and read by the flashing thread; volatile, so a stop is
         * seen at the next loop check.
         */
        private volatile Boolean blinking = false;
        /**
         * Back-facing flash camera id used on M and later; while it stays null, each torch toggle
         * searches again, and the torch is left alone.
         */
        private String cameraId = null;
        private CameraManager cameraManager;
        /**
         * Static, so one context set by register serves every use of the listener.
         */
        private static Context context;
        /**
         * Legacy camera used only below M: opened for each on-phase by turnTorchOn, then released
         * and set to null by turnTorchOff.
         */
        private Camera camera;
        /**
         * Stores the context on every API level but only registers for LISTEN_CALL_STATE below O;
         * any failure there is logged and not thrown.
         */
        public static void register(Context context) {
            CallStateListener.context = context;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                try {
                    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    tm.listen(ListenerHolder.listener, PhoneStateListener.LISTEN_CALL_STATE);
                    Logger.log("colorcall", "listen call state");
                } catch (Exception e) {
                    Logger.log("colorcall", "error : " + e);
                }
            }
        }

        /**
         * Timestamps follow the state: setCallTimes gets (0, 0) on ringing, (now, 0) on off-hook
         * and (0, now) on idle, so a ring, an answer at t1 and a hang-up at t2 pass (0, 0), (t1,
         * 0), then (0, t2).
         */
        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            Logger.log("colorcall", "onCallStateChanged state : " + state + " , phoneNumber : " + phoneNumber);
            if (state == TelephonyManager.CALL_STATE_IDLE) {
                // idle: stop the in-call view and the flashing
                onCallEnded(phoneNumber);
                CallStateManager.getInstance().setCallTimes(0, System.currentTimeMillis());
            } else if (state == TelephonyManager.CALL_STATE_RINGING) {
                // on ringing, show incall view
                CallStateManager.getInstance().updateCallState(phoneNumber, CallLog.Calls.MISSED_TYPE, state);
                CallStateManager.getInstance().setCallTimes(0, 0);
                AnalyticsManager.getInstance(context).trackEvent("CallCount");
                // With the setting off, the ring is still recorded and counted, but no screen is
                // shown and nothing flashes.
                if (SettingsManager.getInstance(context).isFlashScreenEnabled()) {
                    showInCallActivity(phoneNumber);
                }
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                CallStateManager.getInstance().updateCallState(phoneNumber, 0, state);
                CallStateManager.getInstance().setCallTimes(System.currentTimeMillis(), 0);
                onCallAnswered(phoneNumber);
            }
            // Runs for every state, after the per-state handling above, so an ending call has its
            // end time.
            CallStateManager.getInstance().onCallEnded(state, phoneNumber);
        }

        /**
         * On P and later returns at once, so the stop event is posted and the torch stopped only
         * below P; the flag uses the same key and default true as at ring time.
         */
        private void onCallEnded(String phoneNumber) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return;
            }
            TextHolder text = new TextHolder("com.lorleria.phone.intent.action.STOP_INCALL_VIEW");
            EventBus.getDefault().post(text);
            if (AppUtils.getBoolean(context, "is_flash_light_open", true)) {
                stopFlashing();
            }
        }

        /**
         * Starts flashing before launching the activity. Launch failures are logged and the torch
         * keeps blinking regardless.
         */
        private void showInCallActivity(String phoneNumber) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return;
            }
            // The flag defaults to true when never stored, so flashing is on unless it was
            // explicitly set off.
            if (AppUtils.getBoolean(context, "is_flash_light_open", true)) {
                startFlashing();
            }
            try {
                Intent startIntent = new Intent(App.getContext(), InCallActivity.class);
                startIntent.putExtra(Intent.EXTRA_TEXT, phoneNumber);
                // The application context is not an Activity, so it needs NEW_TASK.
                startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                App.getContext().startActivity(startIntent);
            } catch (Exception e) {
                Logger.error("colorcall", "error : " + e);
            }
        }

        /**
         * Does the same as onCallEnded: an answered call also stops the in-call view and the
         * flashing.
         */
        private void onCallAnswered(final String phoneNumber) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return;
            }
            TextHolder text = new TextHolder("com.lorleria.phone.intent.action.STOP_INCALL_VIEW");
            EventBus.getDefault().post(text);
            if (AppUtils.getBoolean(context, "is_flash_light_open", true)) {
                stopFlashing();
            }
        }

        /**
         * Each call starts a new thread toggling the torch every 100 ms, about five flashes a
         * second. The flag is checked only after a full on/off cycle, so a stop that arrives while
         * the torch is lit still runs setTorch(false) before the loop exits, leaving the torch
         * off.
         */
        public void startFlashing() {
            blinking = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (blinking) {
                        setTorch(true);
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            // An interrupt is only printed; the loop keeps running until blinking
                            // is false.
                            e.printStackTrace();
                        }
                        setTorch(false);
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        }

        /**
         * Only clears the flag; the thread exits after finishing its current cycle, within about
         * 200 ms.
         */
        public void stopFlashing() {
            blinking = false;
        }

        /**
         * Opens the camera afresh for each on-phase and uses an unattached SurfaceTexture as
         * preview target, since the preview must be running for FLASH_MODE_TORCH; any failure is
         * printed and the torch stays off for that phase.
         */
        private void turnTorchOn() {
            try {
                camera = Camera.open();
                camera.setPreviewTexture(new SurfaceTexture(0));
                if (camera != null) {
                    camera.startPreview();
                    Camera.Parameters parameters = camera.getParameters();
                    if (parameters != null) {
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        camera.setParameters(parameters);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Switches the flash off, stops the preview and releases the camera, then clears the field
         * so the next on-phase opens it again; does nothing when no camera is open.
         */
        private void turnTorchOff() {
            try {
                if (camera != null) {
                   Camera.Parameters parameters = camera.getParameters();
                    if (parameters != null) {
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        camera.setParameters(parameters);
                    }
                    camera.stopPreview();
                    camera.release();
                    camera = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * On M and later uses CameraManager.setTorchMode, which needs no open camera, and ignores
         * any exception; below M it opens and releases the legacy camera each cycle.
         */
        private void setTorch(boolean enabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (cameraManager == null) {
                    cameraManager = (CameraManager) App.getContext().getSystemService(Context.CAMERA_SERVICE);
                }
                if (cameraId == null) {
                    cameraId = findFlashCameraId(cameraManager);
                }
                try {
                    if (cameraManager != null && cameraId != null) {
                        cameraManager.setTorchMode(cameraId, enabled);
                    }
                } catch (Exception e) {
                }
            } else {
                boolean hasPermission = AppUtils.hasPermission(App.getContext(),Manifest.permission.CAMERA);
                // The legacy path needs the CAMERA permission to open the camera.
                if (!hasPermission){
                    return;
                }
                if (enabled){
                    turnTorchOn();// camera.open
                }else {
                    turnTorchOff();// camera.release
                }
            }
        }

        /**
         * Returns the first camera id that reports a flash and faces back, or null when none does
         * or camera access fails.
         */
        @TargetApi(Build.VERSION_CODES.M)
        private String findFlashCameraId(CameraManager cameraManager) {
            try {
                for (String id : cameraManager.getCameraIdList()) {
                    CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
                    Boolean flashAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                    Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                    // CameraCharacteristics.get can return null for a key, so both values are
                    // null-checked before unboxing.
                    if (flashAvailable != null && flashAvailable && lensFacing != null && lensFacing == CameraCharacteristics.LENS_FACING_BACK) {
                        return id;
                    }
                }
            } catch (CameraAccessException e) {
            }
            return null;
        }
    }
}
