/*
 * Static helpers that answer or end the current phone call by trying several routes in turn,
 * because each route works only on some platform levels. Ending first fires any decline action
 * captured by NotificationActionHelper, then calls endCall on the telephony binder obtained by
 * reflection from the hidden ServiceManager. Answering fires any captured answer action, then uses
 * TelecomManager from API 26 or the hidden telephony binder below it, opening CallingActivity if
 * that fails. answerByMediaKey instead simulates a headset hook press through media sessions,
 * AudioManager, a shell command or media button broadcasts. Most failures are logged or swallowed
 * rather than thrown.
 */
package com.lorleria.phone.call;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.telecom.TelecomManager;
import android.view.KeyEvent;

import com.android.internal.telephony.ITelephony;
import com.lorleria.phone.act.CallingActivity;
import com.lorleria.phone.util.AppUtils;
import com.lorleria.phone.util.Logger;
import com.lorleria.phone.ser.NotificationServiceV18;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

public class CallUtils {

    /**
     * Runs the notification decline action first, then also asks the telephony binder to end the
     * call. The second step runs whatever the first one did, because declineCall discards its
     * exceptions.
     */
    public static void endCall() {
        Class serviceManagerClass = null;
        Method getServiceMethod = null;
        IBinder retbinder = null;
        ITelephony telephony = null;

        declineCall();

        try {
            serviceManagerClass = Class.forName("android.os.ServiceManager");
            getServiceMethod = serviceManagerClass.getMethod("getService",
                    String.class);
            // getService is static, so invoke is given a null receiver; the result is the raw
            // binder registered under the telephony service name.
            retbinder = (IBinder) getServiceMethod.invoke(null,
                    new Object[]{Context.TELEPHONY_SERVICE});
            telephony = ITelephony.Stub.asInterface(retbinder);
            // asInterface returns null for a null binder, and this check covers that case.
            if (telephony != null) {
                boolean ret = telephony.endCall();
                Logger.debug("colorcall", "endCall result : " + ret);
            }
        } catch (NoSuchMethodException e) {
            Logger.debug("colorcall", "error : " + e);
        } catch (ClassNotFoundException e) {
            Logger.debug("colorcall", "error : " + e);
        } catch (Exception e) {
            Logger.debug("colorcall", "error : " + e);
        } catch (Error e) {
            // Platforms whose ITelephony has no endCall throw NoSuchMethodError.
            Logger.debug("colorcall", "error : " + e);
        }
    }

    /**
     * Any exception from the decline action is discarded, so endCall always goes on to the
     * telephony step.
     */
    private static void declineCall() {
        try {
            NotificationActionHelper.getInstance().performDecline();
        } catch (Exception e) {
        }
    }

    /**
     * The notification answer action is fired only with notification access on API 19 or higher.
     * The platform route below still runs afterwards in every case: TelecomManager from API 26,
     * the hidden binder's answerRingingCall below it.
     */
    public static void answerCall(Context context) {
        if (AppUtils.hasNotificationAccess(context)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                NotificationActionHelper.getInstance().performAnswer();
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            answerCallTelecom(context);
        } else {
            try {
                Class serviceManagerClass = Class.forName("android.os.ServiceManager");
                Method getServiceMethod = serviceManagerClass.getMethod("getService",
                        String.class);
                IBinder retbinder = (IBinder) getServiceMethod.invoke(null,
                        new Object[]{Context.TELEPHONY_SERVICE});
                ITelephony telephony = ITelephony.Stub.asInterface(retbinder);
                telephony.answerRingingCall();
            } catch (Exception e) {
                // Any failure of the reflective route lands here, including a null binder that
                // makes answerRingingCall throw. The fallback starts CallingActivity as a new task
                // hidden from recents; the new-task flag is required when context is not an
                // activity.
                Logger.error("colorcall", " Accept call for version 4.1 or larger");
                Intent intent = new Intent(context, CallingActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                context.startActivity(intent);
            }
        }
    }

    /**
     * acceptRingingCall needs the ANSWER_PHONE_CALLS permission. A SecurityException caused by its
     * absence is caught and logged like any other failure.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private static void answerCallTelecom(Context context) {
        try {
            TelecomManager telecomManager =
                    (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            telecomManager.acceptRingingCall();
        } catch (Exception e) {
            Logger.error("colorcall", "error : " + e);
        } catch (Error e) {
            Logger.error("colorcall", "error : " + e);
        }
    }

    /**
     * Sends a headset-hook key-up event to every active media session. getActiveSessions accepts
     * the given component only if it is an enabled notification listener, and the caller checks
     * notification access first. No matching down event is dispatched.
     */
    private static void sendHeadsetHookToSessions(Context context, Class service) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ComponentName componentName = new ComponentName(context, service);
            MediaSessionManager msm = (MediaSessionManager) context.getSystemService(Context.MEDIA_SESSION_SERVICE);
            List<MediaController> mediaControllers = msm.getActiveSessions(componentName);
            if (mediaControllers != null) {
                Iterator<MediaController> i = mediaControllers.iterator();
                if (i != null) {
                    KeyEvent eventUp = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK);
                    while (i.hasNext()) {
                        MediaController mediaController = i.next();
                        mediaController.dispatchMediaButtonEvent(eventUp);
                    }
                }
            }
        }
    }

    /**
     * Sends a fake wired-headset plug broadcast, with state 1 for plugged and 0 for unplugged,
     * only to receivers registered at runtime. Any failure is ignored.
     */
    private static void sendHeadsetPlugBroadcast(Context context, boolean state) {
        Intent intent = new Intent(Intent.ACTION_HEADSET_PLUG);
        intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        intent.putExtra("state", state ? 1 : 0);
        intent.putExtra("name", "mysms");
        try {
            context.sendOrderedBroadcast(intent, null);
        } catch (Exception e) {
        }
    }

    /**
     * Routes are tried in this order. On API 21 or higher with notification access, the session
     * hook is sent first. Otherwise, below API 19 a shell input command runs; from API 19 a
     * down/up pair goes through AudioManager. Any exception switches to media button broadcasts.
     */
    public static void answerByMediaKey(Context context) {
        AudioManager aManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        boolean tempHTCDevice = false;
        // When the manufacturer matches this name and no wired headset is on, unplug broadcasts
        // surround the attempt.
        if ("HTC".equalsIgnoreCase(android.os.Build.MANUFACTURER)) {
            if (!aManager.isWiredHeadsetOn()) {
                tempHTCDevice = true;
            }
        }
        final boolean isHTCDevice = tempHTCDevice;
        if (isHTCDevice) {
            sendHeadsetPlugBroadcast(context, false);
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Class service = NotificationServiceV18.class;
                if (service != null) {
                    if (AppUtils.hasNotificationAccess(context)) {
                        sendHeadsetHookToSessions(context, service);
                        // On non-HTC devices the session hook is treated as enough.
                        if (!isHTCDevice) {
                            return;
                        }
                        // An unplug broadcast is sent again here, between the session hook and the
                        // key-event routes below.
                        sendHeadsetPlugBroadcast(context, false);
                    }
                }
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                // The command string here is "input keyevent 79", because KEYCODE_HEADSETHOOK is
                // 79.
                Runtime.getRuntime().exec("input keyevent " +
                        Integer.toString(KeyEvent.KEYCODE_HEADSETHOOK));
            } else {
                long eventTime = SystemClock.uptimeMillis();
                KeyEvent downEvent = new KeyEvent(KeyEvent.ACTION_DOWN,
                        KeyEvent.KEYCODE_HEADSETHOOK);
                KeyEvent upEvent = new KeyEvent(KeyEvent.ACTION_UP,
                        KeyEvent.KEYCODE_HEADSETHOOK);
                // Down is dispatched before up, so the pair reads as one complete key press.
                aManager.dispatchMediaKeyEvent(downEvent);
                aManager.dispatchMediaKeyEvent(upEvent);
                Logger.debug("colorcall", " Accept call [AudioManager] for version 4.4 or larger, Success");
            }
        } catch (Exception e) {
            // Fall back to broadcasting the headset hook key as media button intents
            KeyEvent downEvent = new KeyEvent(KeyEvent.ACTION_DOWN,
                    KeyEvent.KEYCODE_HEADSETHOOK);
            KeyEvent upEvent = new KeyEvent(KeyEvent.ACTION_UP,
                    KeyEvent.KEYCODE_HEADSETHOOK);
            Intent meidaDown = new Intent("android.intent.action.MEDIA_BUTTON");
            meidaDown.putExtra("android.intent.extra.KEY_EVENT", downEvent);
            Intent meidaUp = new Intent("android.intent.action.MEDIA_BUTTON");
            meidaUp.putExtra("android.intent.extra.KEY_EVENT", upEvent);
            // Both broadcasts are ordered and reach only receivers that hold CALL_PRIVILEGED.
            context.sendOrderedBroadcast(meidaDown, "android.permission.CALL_PRIVILEGED");
            context.sendOrderedBroadcast(meidaUp, "android.permission.CALL_PRIVILEGED");
        } finally {
            // This runs on every path, including the early return; only the HTC case that sent the
            // first unplug broadcast sends it again at the end.
            if (isHTCDevice) {
                sendHeadsetPlugBroadcast(context, false);
            }
        }
    }
}
