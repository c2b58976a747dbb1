/*
 * Shows a full-screen overlay window for a call, with the chosen theme, the caller's number, name
 * and photo, and answer and reject buttons. onStartCommand builds and adds the view only while
 * inCallView is null. The STOP action, the EventBus STOP_INCALL_VIEW event and both buttons stop
 * the service, and onDestroy fades the view out and removes it. SHOW_INCALL_VIEW is broadcast on
 * show; HIDE_INCALL_VIEW is broadcast on detach unless viewRemoved is set, and by removeCallView,
 * which then sets it.
 */
package com.lorleria.phone.ser;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import com.lorleria.phone.call.CallUtils;
import com.lorleria.phone.callui.ThemeManager;
import com.lorleria.phone.contact.ContactLookup;
import com.lorleria.phone.contact.ImageLoader;
import com.lorleria.phone.model.TextHolder;
import com.lorleria.phone.model2.ContactInfo;
import com.lorleria.phone.model2.ThemeInfo;
import com.lorleria.phone.store.ThemeDao;
import com.lorleria.phone.util.Logger;
import com.lorleria.phone.view.CallActionView;
import com.lorleria.phone.view.CallThemePreview;
import com.lorleria.phone.view.CircleImageView;
import com.lorleria.phone.view.InCallView;
import com.xsldx.shining.phone.flash.call.screen.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class InCallWindowService extends Service implements InCallView.OnKeyEventListener {
    /**
     * Static single-thread executor shared by all instances; contact photos load off the main
     * thread one at a time.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private WindowManager windowManager = null;
    private Handler handler = new Handler(Looper.getMainLooper());
    private InCallView inCallView;
    /**
     * True between the window attach and detach callbacks of the current view.
     */
    private boolean callViewAttached = false;
    private CallActionView callActionView;
    private boolean viewRemoved = false;// 如果View已经被Remove，则不再次发送隐藏广播了，
    private CallThemePreview themePreview;
    private TextView numberText;
    private TextView nameText;
    private CircleImageView avatarView;

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Registered here and unregistered in onDestroy, so events arrive only while the service
        // exists.
        EventBus.getDefault().register(this);
    }

    /**
     * The call listener posts STOP_INCALL_VIEW when the call is answered or ends; it stops the
     * service like the STOP action does.
     */
    @Subscribe
    public void onEvent(TextHolder text) {
        // Any other TextHolder value is ignored.
        if ("com.lorleria.phone.intent.action.STOP_INCALL_VIEW".equals(text.getValue())) {
            stopSelf();
        }
    }

    /**
     * Window type is picked in order: O or later with overlay permission gets APPLICATION_OVERLAY;
     * below KitKat, TYPE_PHONE; M or later without permission, TYPE_TOAST; otherwise
     * TYPE_SYSTEM_ERROR. For example, API 26 without permission fails the first two tests and gets
     * TYPE_TOAST, while API 23 with permission falls through to TYPE_SYSTEM_ERROR.
     */
    private LayoutParams createLayoutParams() {
        int type;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Settings.canDrawOverlays(this)) {
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;// android o
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            type = WindowManager.LayoutParams.TYPE_PHONE;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            type = WindowManager.LayoutParams.TYPE_TOAST;
        } else {
            type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        }
        LayoutParams p = new LayoutParams();
        p.type = type;
        p.format = PixelFormat.RGBA_8888;
        // NOT_TOUCH_MODAL passes touches outside the window to the windows behind it; the height
        // is fixed to the display height in pixels.
        p.flags = LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_HARDWARE_ACCELERATED;
        p.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        p.height = getResources().getDisplayMetrics().heightPixels;
        p.width = LayoutParams.MATCH_PARENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            p.flags = p.flags | LayoutParams.FLAG_TRANSLUCENT_STATUS | LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
        }
        return p;
    }

    /**
     * Inflates and wires the view only once per view instance. Reject ends the call only while
     * ringing or off-hook, answer answers only while ringing, and both then stop the service
     * regardless of the call state.
     */
    private void createCallView() {
        if (inCallView == null) {
            inCallView = (InCallView) LayoutInflater.from(this).inflate(R.layout.cfcp_incall_view, null);
            callActionView = inCallView.findViewById(R.id.call_action_view);
            callActionView.setFullScreenCallActionView(true);
            inCallView.setOnKeyEventListener(this);
            callActionView.findViewById(R.id.reject_call).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.log("colorcall", "endcall");
                    if (isRinging() || isOffhook()){
                        // endCall runs on its own thread, off the main thread that delivers the
                        // click.
                        new Thread(){
                            @Override
                            public void run() {
                                CallUtils.endCall();
                            }
                        }.start();
                    }
                    stopSelf();
                }
            });
            callActionView.findViewById(R.id.accept_call).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.log("colorcall", "offhook");
                    if (isRinging()){
                        CallUtils.answerCall(getApplicationContext());
                    }
                    stopSelf();
                }
            });
            themePreview = inCallView.findViewById(R.id.call_theme_preview);
            themePreview.setPreviewType(CallThemePreview.PreviewType.FULL_SCREEN);
        }
    }

    /**
     * Both checks ask TelephonyManager for the state at click time, not a stored value.
     */
    private boolean isRinging(){
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getCallState() == TelephonyManager.CALL_STATE_RINGING;
    }

    private boolean isOffhook(){
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK;
    }

    /**
     * Requires createCallView first, since it uses the inflated views. The view starts transparent
     * and fades in over 200 ms; slide-in and theme playback start only from the attach callback,
     * which fires after addView.
     */
    private void showCallView(ContactInfo contact) {
        Logger.log("colorcall", "");
        sendBroadcast(new Intent("com.lorleria.phone.intent.action.SHOW_INCALL_VIEW"));
        callActionView.setAutoRun(true);
        inCallView.setAlpha(0);
        // alpha() takes 0 to 1; the end listener sets alpha to exactly 1.
        inCallView.animate().alpha(1).setDuration(200).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                inCallView.setAlpha(1);
            }
        });
        inCallView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {

            @Override
            public void onViewAttachedToWindow(View v) {
                callViewAttached = true;
                callActionView.playSlideIn();
                themePreview.showLedContainer();
                themePreview.resume();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                callViewAttached = false;
                stopPreviewAnimations();
                if (!viewRemoved) {
                    sendBroadcast(new Intent("com.lorleria.phone.intent.action.HIDE_INCALL_VIEW"));
                    viewRemoved = false;
                }
            }
        });
        // The selected theme is the default when the contact is null or no bound theme is found.
        ThemeInfo theme = ThemeManager.getInstance().getCurrentTheme();
        // A caller whose contact is bound to a theme sees that theme; it is not the selected one,
        // so it is forced to play.
        if (contact != null) {
            ThemeInfo bound = ThemeManager.getInstance().findThemeById(
                    ThemeDao.getInstance().getThemeIdForContact(String.valueOf(contact.getContactId())));
            if (bound != null) {
                bound.setForcePlay(true);
                theme = bound;
            }
        }
        themePreview.setTheme(theme);
        callActionView.setTheme(theme);
        ImageLoader.getInstance().loadImage(themePreview.getCoverView(), theme.getCoverUrl(), ThemeManager.getInstance().getHeaders());
        bindPreviewViews();
        // Added last, after theme and caller views are set, so the attach callback sees a fully
        // bound view.
        windowManager.addView(inCallView, createLayoutParams());
    }

    /**
     * Sizes the avatar as a square of 28% of the shorter screen side, e.g. a 1080 x 2340 display
     * gives 1080 * 0.28 = 302.4, cast to 302 px, then resets the avatar and texts before
     * showCaller fills them.
     */
    private void bindPreviewViews() {
        numberText = themePreview.findViewById(R.id.caller_number);
        nameText = themePreview.findViewById(R.id.caller_name);
        avatarView = themePreview.findViewById(R.id.caller_avatar);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        int shortWidth = (int) (Math.min(screenWidth, screenHeight) * 0.28f);
        // Parameters are created only when absent, but both dimensions are overwritten either way.
        if (avatarView.getLayoutParams() == null) {
            avatarView.setLayoutParams(new android.view.ViewGroup.LayoutParams(shortWidth, shortWidth));
        }
        avatarView.getLayoutParams().height = shortWidth;
        avatarView.getLayoutParams().width = shortWidth;
        avatarView.setImageResource(R.drawable.cfcp_default_caller_avatar);
        numberText.setText("");
        nameText.setText("");

        float nameTextSize = getResources().getDimensionPixelSize(R.dimen.cfcp_textsize_preview_name);
        // Dimension values are already pixels, so COMPLEX_UNIT_PX stops them being scaled a second
        // time.
        nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameTextSize);
        float numberTextSize = getResources().getDimensionPixelSize(R.dimen.cfcp_textsize_preview_number);
        numberText.setTextSize(TypedValue.COMPLEX_UNIT_PX, numberTextSize);
    }

    /**
     * The number is always shown. A contact without a name hides the name view, while a null
     * contact leaves it visible and empty. A photo URI replaces the default icon later, on the
     * executor.
     */
    private void showCaller(String phoneNumber, ContactInfo info) {
        numberText.setText(phoneNumber);
        avatarView.setImageResource(R.drawable.cfcp_icon_default);
        if (info != null) {
            if (!TextUtils.isEmpty(info.getContactName())) {
                nameText.setText(info.getContactName());
                nameText.setVisibility(View.VISIBLE);
            } else {
                nameText.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(info.getPhotoUri())) {
                executor.execute(new ContactLookup.ContactPhotoLoader(avatarView, info.getPhotoUri(), info.isFromContentUri()));
            }
        }
    }

    /**
     * Fades to half opacity over 1000 ms, then hides the view and removes it from the window; does
     * nothing when the view was never built, and any exception is ignored.
     */
    private void hideCallView() {
        Logger.log("colorcall", "");
        try {
            if (inCallView != null) {
                inCallView.animate().alpha(0.5f).setDuration(1000).setListener(new AnimatorListenerAdapter() {
                    public void onAnimationEnd(Animator animation) {
                        if (inCallView != null) {
                            inCallView.setVisibility(View.INVISIBLE);
                        }
                        removeCallView();
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    /**
     * Null-checked so it can run whether or not the views were built.
     */
    private void stopPreviewAnimations() {
        if (callActionView != null) {
            callActionView.stopRingAnimation();
        }
        if (themePreview != null) {
            themePreview.stopPlayer();
        }
    }

    /**
     * Stops playback first, then removes the view, clears the field and broadcasts
     * HIDE_INCALL_VIEW.
     */
    private void removeCallView() {
        stopPreviewAnimations();
        try {
            if (inCallView != null) {
                windowManager.removeView(inCallView);
                inCallView = null;
            }
            sendBroadcast(new Intent("com.lorleria.phone.intent.action.HIDE_INCALL_VIEW"));
            viewRemoved = true;
        } catch (Exception e) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // On O and later the service enters the foreground at once with an empty Notification;
        // onDestroy calls stopForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new Notification();
            startForeground(0x123456, notification);
        }
        if (intent != null) {
            String action = intent.getAction();
            if ("com.lorleria.phone.intent.action.STOP_INCALL_VIEW".equals(action)) {
                Logger.log("colorcall", "stop service by self");
                stopSelf();
            } else {
                try {
                    String phoneNumber = intent.getStringExtra(Intent.EXTRA_TEXT);
                    // A second start while the view is shown does nothing beyond the foreground
                    // call.
                    if (inCallView == null) {
                        // The caller's contact is looked up once, for the bound theme and the name.
                        ContactInfo contact = new ContactLookup(this).findContact(phoneNumber);
                        createCallView();
                        showCallView(contact);
                        showCaller(phoneNumber, contact);
                    }
                } catch (Exception e) {
                    Logger.log("colorcall", "error : " + e);
                }
            }
        }
        // START_STICKY lets the system restart the service with a null intent, which the null
        // check above turns into a start that shows nothing.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Removal finishes later, when the 1000 ms fade ends, after the service has already been
        // torn down.
        hideCallView();
         try {
             stopForeground(true);
         } catch (Exception e) {
         }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            hideCallView();
            return true;
        }
        return false;
    }
}
