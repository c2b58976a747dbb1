/*
 * Runs a full-screen flashlight that keeps the camera flash lit, blinks it at a picked rate, or
 * flashes an SOS pattern. The scroll picker writes mode and delay, and FlashThread reads them on
 * each pass and calls setFlashState. setFlashState drives either the CameraManager torch
 * (cameraMode 1, API 23 and up) or the legacy Camera in torch mode with a running preview
 * (cameraMode 2). The flashing and flashOn fields are shared between the UI thread and that
 * worker: flashing keeps its loop going and flashOn holds the last state asked for. Switching off
 * must clear flashing and join the thread before the flash goes off, and onCreate must set
 * cameraMode before resetLightButtons lights the flash.
 */
package com.lorleria.phone.act;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.permission.request.PermissionRequester;
import com.lorleria.phone.adapter.SkinSelectAdapter;
import com.lorleria.phone.analytics.AnalyticsManager;
import com.lorleria.phone.base.BaseAppCActivity;
import com.lorleria.phone.callui.UiConfigManager;
import com.lorleria.phone.util.AppUtils;
import com.lorleria.phone.ser.FlashlightSoundService;
import com.lorleria.phone.view.ScrollPickerView;
import com.lorleria.phone.view.StringScrollPicker;
import com.xsldx.shining.phone.flash.call.screen.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class SuperLightActivity extends BaseAppCActivity implements View.OnClickListener {
    private ImageView lightOnButton; // 点亮按钮
    private ImageView lightOffButton; // 熄灭按钮
    /**
     * Legacy camera handle, used only in cameraMode 2; its Parameters are read once in openCamera,
     * then setFlashState edits that same object and writes it back on every change.
     */
    private Camera camera;
    private Camera.Parameters cameraParameters;
    /**
     * Id of the first back-facing camera that reports a flash, looked up only on API 23 and up; it
     * stays null below that or when no camera matches, and onDestroy turns the torch off only when
     * it is set.
     */
    private String cameraId = null;
    private boolean hasFlash = false; // 是否有闪光灯
    private boolean flashOn = false; // 闪光灯状态
    private boolean flashing = false; // 是否正在启动闪光灯
    /**
     * 1 switches the torch through CameraManager and 2 through the legacy Camera; while it is
     * still 0, setFlashState only records flashOn.
     */
    private int cameraMode;
    /**
     * Length in ms of each on or off step in blink mode; the picker sets it at the same time it
     * selects mode 2.
     */
    private int delay = 100;
    /**
     * 1 = steady light, 2 = blinking, 3 = SOS pattern. FlashThread reads it on every pass, so a
     * new picker choice takes effect without restarting the thread; it starts at 1, so the light
     * is steady until the picker moves.
     */
    private int mode = 1;
    private FlashThread flashThread;
    private StringScrollPicker modePicker;
    private FlashlightSoundService.FlashlightBinder mMediaBinder;
    private ServiceConnection connection;
    private SkinSelectAdapter skinSelectAdapter;
    private LinearLayout flashView;
    private LinearLayout skinLayout;
    private CameraManager cameraManager;
    public void playSound(int soundType) {
        // Binding is asynchronous, so early picker scrolls or clicks can come before
        // onServiceConnected has set mMediaBinder; they play no sound.
        if (this.mMediaBinder != null)
            this.mMediaBinder.playSound(soundType);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        setContentView(R.layout.cfcp_flash_light_layout);
        initViews();
        initSkin();
        connection = new FlashServiceConnection();
        Intent intent = new Intent(this, FlashlightSoundService.class);
        startService(intent);
        bindService(intent, connection, BIND_AUTO_CREATE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ViewCompat.setTransitionName(flashView, "flashView");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and up the torch is switched through CameraManager without opening a
            // camera; below that the legacy Camera is opened here so setFlashState can change its
            // flash mode.
            cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
            cameraId = findFlashCameraId();
            cameraMode = 1;
        } else {
            if (hasFlashFeature()) {
                openCamera();
            }
            cameraMode = 2;
        }
        // Must come after cameraMode and hasFlash are set: it turns the flash on at once and
        // starts FlashThread, so the screen opens lit in steady mode.
        resetLightButtons();
    }

    public void openCamera() {
        try {
            // Camera.open() returns the first back-facing camera; if opening fails, camera stays
            // null, and setFlashState later retries the open or puts the buttons back to the off
            // state.
            camera = Camera.open();
            cameraParameters = camera.getParameters();
        } catch (Exception e) {
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private String findFlashCameraId() {
        try {
            for (String id : cameraManager.getCameraIdList()) {
                CameraCharacteristics c = cameraManager.getCameraCharacteristics(id);
                Boolean hasFlash = c.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                Integer lensFacing = c.get(CameraCharacteristics.LENS_FACING);
                if (hasFlash != null && hasFlash && lensFacing != null && lensFacing == CameraCharacteristics.LENS_FACING_BACK) {
                    return id;
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }

        return null;
    }


    private boolean hasFlashFeature() {
        try {
            return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void initViews() {
        flashView = findViewById(R.id.flFlashView);
        modePicker = findViewById(R.id.sspModePicker);
        lightOffButton = findViewById(R.id.ivLightOff);
        lightOnButton = findViewById(R.id.ivLightOn);
        skinLayout = findViewById(R.id.linSkin);
        findViewById(R.id.ivSkin).setOnClickListener(this);
        // Seven picker entries; their positions, not their labels, decide the mode in the selected
        // listener below.
        List dataList = new ArrayList<>();
        dataList.add(Html.fromHtml("4<br/>|"));
        dataList.add(Html.fromHtml("5<br/>|"));
        dataList.add(Html.fromHtml("SOS<br/>|"));
        dataList.add(Html.fromHtml("0<br/>|"));
        dataList.add(Html.fromHtml("1<br/>|"));
        dataList.add(Html.fromHtml("2<br/>|"));
        dataList.add(Html.fromHtml("3<br/>|"));
        modePicker.setData(dataList);
        // 滑动选择监听
        modePicker.setOnSelectedListener(new ScrollPickerView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(ScrollPickerView scrollPickerView, int position) {
                // Position 3 picks steady light and position 2 the SOS pattern; every other
                // position blinks, with delay 250, 200, 1000, 500 or 333 ms for positions 0, 1, 4,
                // 5 and 6. At 1000 ms, for example, the light is on for one second and off for one
                // second.
                if (position == 3) {
                    mode = 1;
                } else if (position == 2) {
                    mode = 3;
                } else {
                    mode = 2;
                    switch (position) {
                        case 0:
                            delay = 250;
                            return;
                        case 1:
                            delay = 200;
                            return;
                        case 4:
                            delay = 1000;
                            return;
                        case 5:
                            delay = 500;
                            return;
                        case 6:
                            delay = 333;
                            return;
                        default:
                            return;
                    }
                }
            }
        });
        modePicker.setOnScrollListener(new ScrollPickerView.OnScrollListener() {
            @Override
            public void onScroll() {
                playSound(2);
            }
        });

        lightOnButton.setOnClickListener(this);
        lightOffButton.setOnClickListener(this);
        // Starts in the off state with only the off button shown and enabled; onCreate then calls
        // resetLightButtons, which flips this to the lit state.
        lightOnButton.setVisibility(View.GONE);
        lightOffButton.setVisibility(View.VISIBLE);
        lightOnButton.setEnabled(false);
        lightOffButton.setEnabled(true);
    }

    private void initSkin() {
        hasFlash = hasFlashFeature();
        // finish() does not end onCreate early, so the rest of setup still runs; with hasFlash
        // false, startFlashThread never touches the flash.
        if (!hasFlash) {
            finish();
        }
        // The stored value is a drawable resource id under the same key that initSkinList writes;
        // the default skin is used until one is picked.
        int currentSkin = AppUtils.getInt(this, "currentSkin", R.drawable.default_skin);
        skinLayout.setBackgroundResource(currentSkin);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Turns the flash on and starts the thread through resetLightButtons; this button
            // stays disabled until message 0, sent 500 ms after a later tap on the on button.
            case R.id.ivLightOff:
                resetLightButtons();
                lightOffButton.setEnabled(false);
                playSound(0);
                buttonEnableHandler.sendEmptyMessageDelayed(1, 500);
                AnalyticsManager.getInstance(this).trackEvent("FlashLightTurnOn");
                return;
            case R.id.ivLightOn:
                // Swaps back to the off button and turns the flash off; the on button stays
                // disabled until resetLightButtons runs again, and message 0 re-enables the off
                // button 500 ms later if an earlier tap disabled it.
                lightOnButton.setVisibility(View.GONE);
                lightOffButton.setVisibility(View.VISIBLE);
                lightOnButton.setEnabled(false);
                playSound(1);
                buttonEnableHandler.sendEmptyMessageDelayed(0, 500);
                turnOffFlash();
                AnalyticsManager.getInstance(this).trackEvent("FlashLightTurnOff");
                return;
            case R.id.ivSkin:
                AnalyticsManager.getInstance(this).trackEvent("FlashLightSkinClick");
                showPopWindow(view);
        }
    }

    // 0：恢复熄灭按钮可点击，1：恢复点亮按钮可点击
    @SuppressLint("HandlerLeak")
    private Handler buttonEnableHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    lightOffButton.setEnabled(true);
                    return;
                case 1:
                    lightOnButton.setEnabled(true);
                    return;
                default:
                    return;
            }
        }
    };

    /**
     * Shows the on button, lights the flash and starts a new FlashThread, then makes the on button
     * tappable; the off button is hidden.
     */
    public void resetLightButtons() {
        lightOnButton.setVisibility(View.VISIBLE);
        lightOffButton.setVisibility(View.GONE);
        startFlashThread();
        lightOnButton.setEnabled(true);
    }

    public void turnOnFlash() {
        setFlashState(true);
    }

    public void turnOffFlash() {
        // Clearing flashing ends the FlashThread loop; it is waited for before the flash goes off.
        flashing = false;
        stopFlashThread();
        setFlashState(false);
        flashOn = false;
    }

    private void stopFlashThread() {
        // interrupt wakes the thread from sleep, and the InterruptedException lands in run's catch
        // and ends it. join then blocks the caller until run has returned, so the thread cannot
        // call setFlashState after this.
        if (flashThread != null) {
            flashThread.interrupt();
            try {
                flashThread.join();
            } catch (InterruptedException e) {
            }
        }
    }

    private PopupWindow mPopupWindow;
    private View mPopupView;
    private RecyclerView rvSkin;


    public void showPopWindow(View view) {
        if (mPopupWindow == null) {
            mPopupView = LayoutInflater.from(this).inflate(R.layout.popup_skin_select_layout, null);
            rvSkin = mPopupView.findViewById(R.id.skin_rv);
            initSkinList();
            // The popup is 19/20 of the screen width and sits at x = width/40, so it is centred:
            // on a 1080 px screen it is 1026 px wide at x 27, leaving 27 px on each side. It is
            // built once and reused, and only the y value of calcPopupOffset is used, which places
            // it just above the skin button.
            mPopupWindow = new PopupWindow(mPopupView, getScreenWidth(this) * 19 / 20, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            mPopupWindow.setTouchable(true);
            mPopupWindow.setAnimationStyle(R.style.popwin_anim_style);
            mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            mPopupWindow.setOutsideTouchable(true);
        }
        mPopupWindow.showAtLocation(view, Gravity.NO_GRAVITY, getScreenWidth(this) / 40, calcPopupOffset(view, mPopupView)[1]);
    }

    /**
     * Returns the on-screen x and y that put contentView centred above anchorView: y is the
     * anchor's top minus the content's measured height, and x centres the content over the anchor.
     * An anchor at (500, 1800) that is 80 px wide, with content 1000 by 300, gives (40, 1500).
     */
    public static int[] calcPopupOffset(View anchorView, View contentView) {
        int offset[] = new int[2];
        int yoff;
        int[] location = new int[2];
        anchorView.getLocationOnScreen(location);
        // measure(0, 0) passes unspecified specs, so the measured size is the content's own wanted
        // size even before it has been laid out.
        contentView.measure(0, 0);

        yoff = -contentView.getMeasuredHeight();
        offset[0] = location[0] - contentView.getMeasuredWidth() / 2 + anchorView.getMeasuredWidth() / 2;
        offset[1] = location[1] + yoff;

        return offset;
    }

    /**
     * Full display width in pixels, system decorations included: getRealMetrics is called directly
     * on API 17 and up and by reflection below that, and the result is 0 if the reflective call
     * fails.
     */
    public int getScreenWidth(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealMetrics(metrics);
            return metrics.widthPixels;
        } else
            try {
                Method getRealMetrics = Class.forName("android.view.Display").getMethod("getRealMetrics",
                        DisplayMetrics.class);
                getRealMetrics.invoke(display, metrics);
                return metrics.widthPixels;
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            }
    }

    private void initSkinList() {
        LinearLayoutManager manager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        rvSkin.setLayoutManager(manager);
        skinSelectAdapter = new SkinSelectAdapter(new SkinSelectAdapter.OnSkinSelectListener() {
            @Override
            public void onSkinSelected(int drawableId) {
                // Saves the choice under the key that initSkin reads, so it is restored on the
                // next launch; the background updates at once and the popup closes.
                AppUtils.putInt(SuperLightActivity.this.getApplicationContext(), "currentSkin", drawableId);
                skinLayout.setBackgroundResource(drawableId);
                mPopupWindow.dismiss();
            }
        });
        rvSkin.setAdapter(skinSelectAdapter);
    }

    private void requestCameraPermission() {
        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.CAMERA);
        // The config's force flag is passed to the requester; the result is not awaited, so
        // setFlashState carries on straight after this call.
        boolean isForce = UiConfigManager.getInstance(this).isForceRequestPermissions();
        PermissionRequester.requestPermissions(this, permissions, isForce, false);

    }

    private void setFlashState(boolean on) {
        // cameraMode 1 calls setTorchMode on the id found in onCreate; any exception is ignored
        // and flashOn is still updated below.
        switch (cameraMode) {
            case 1:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    try {
                        cameraManager.setTorchMode(cameraId, on);
                    } catch (Exception e) {
                    }
                }
                break;
            case 2:
                // Without CAMERA permission a request is made and any camera opened earlier is
                // still used; with the permission, a missing camera gets one more open attempt.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    // 申请CAMERA权限
                    requestCameraPermission();
                } else if (camera == null) {
                    openCamera();
                }
                if (camera != null) {
                    try {
                        if (on) {
                            cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        } else {
                            cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        }

                        camera.setParameters(cameraParameters);
                        // The torch setting lights the flash only while the preview runs, so
                        // turning on starts the preview and turning off stops it.
                        if (on) {
                            camera.startPreview();
                        } else {
                            camera.stopPreview();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Called from the flash thread too, so the view updates are posted to the UI
                    // thread.
                    flashOn = false;
                    flashing = false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            lightOnButton.setVisibility(View.GONE);
                            lightOffButton.setVisibility(View.VISIBLE);
                            lightOffButton.setEnabled(true);
                        }
                    });
                }
                break;
        }
        // Reached on every path, so flashOn records the state asked for even when the hardware
        // call failed.
        flashOn = on;
    }

    @Override
    protected void onDestroy() {
        // Stops the loop before the flash is switched off, so the thread cannot turn it back on.
        flashing = false;
        stopFlashThread();
        // cameraId is only set on API 23 and up, so this switches the torch off in cameraMode 1;
        // the legacy camera is released below instead.
        if (cameraId != null)
            setFlashState(false);
        if ((cameraMode == 2) && hasFlashFeature() && camera != null) {
            camera.release();
        }
        unbindService(connection);
        super.onDestroy();
    }

    /**
     * Stores the binder on connect so playSound can use it; nothing is cleared on disconnect, so
     * mMediaBinder keeps the last binder.
     */
    private class FlashServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            SuperLightActivity.this.mMediaBinder = (FlashlightSoundService.FlashlightBinder) iBinder;

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }

    }


    /**
     * Does nothing without a flash. Otherwise it lights the flash first, so the first blink or SOS
     * step turns it off. It sets flashing before the new thread starts so the loop runs, and
     * interrupts any earlier thread, which exits no later than its next sleep.
     */
    public void startFlashThread() {
        if (hasFlash) {
            turnOnFlash();
            flashing = true;
            if (flashThread != null) {
                flashThread.interrupt();
            }
            flashThread = new FlashThread();
            flashThread.start();
        }
    }

    /**
     * On-durations in ms of the nine SOS flashes: three short, three long, three short.
     */
    private int[] intervals = new int[]{ // delay
            300, 300, 300,
            600, 600, 600,
            300, 300, 300};

    public class FlashThread extends Thread {
        @Override
        public void run() {
            int i = 0;
            while (flashing) {
                try {
                    // In blink mode each pass flips the flash and waits delay ms, so with delay
                    // 500 the light is on 500 ms and off 500 ms.
                    if (mode == 2) {
                        setFlashState(!flashOn);
                        sleep(delay);
                        // 非SOS模式下SOS序列从头开始
                        i = 0;
                    } else {
                        if (mode == 1) {
                            // Steady mode re-applies "on" every 200 ms instead of idling, so the
                            // loop still checks flashing and mode five times a second.
                            setFlashState(true);
                            sleep(200);
                            i = 0;
                        } else {
                            // An off step after i returns to 0 marks the end of a whole SOS
                            // sequence, so it pauses 1000 ms; other off gaps are 200 ms. The
                            // pauses stay local: 'delay' belongs to the blink speed picked.
                            int duration = intervals[i];
                            // wasOn is read before the toggle, and duration is read before i++.
                            // Starting lit, the sequence is: off 1000 ms, on 300 ms
                            // (intervals[0]), off 200 ms, on 300 ms (intervals[1]), and so on
                            // through intervals[8]. Then i wraps to 0 and the next off step is the
                            // 1000 ms pause again.
                            boolean wasOn = flashOn;
                            setFlashState(!flashOn);
                            if (wasOn) {
                                if (i == 0) {
                                    duration = 1000;
                                } else {
                                    duration = 200;
                                }
                            } else {
                                i++;
                                if (i == 9) {
                                    i = 0;
                                }
                            }
                            sleep(duration);
                        }
                    }
                } catch (Exception e) {
                    return;
                }
            }
        }
    }
}
