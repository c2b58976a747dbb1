package com.lorleria.phone.act;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorleria.phone.base.BaseFragActivity;
import com.lorleria.phone.util.AppUtils;
import com.xsldx.shining.phone.flash.call.screen.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for what the call screen needs, step by step: the phone, contacts and call log
 * permissions in one request, then the overlay setting, then notification access. The button
 * starts a pass over the missing steps; the screen closes once nothing is missing.
 * "extra_notification_alert" false leaves notification access out.
 */
public class PermissionDialogActivity extends BaseFragActivity implements View.OnClickListener {
    /**
     * Requested together in one dialog; only the ones not yet granted are passed.
     */
    private static final String[] RUNTIME_PERMISSIONS = new String[]{
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_CALL_LOG
    };
    /**
     * Steps run in this numeric order, and requestNext stops after STEP_NOTIFICATION, so it must
     * stay the highest.
     */
    private static final int STEP_RUNTIME = 0;
    private static final int STEP_OVERLAY = 1;
    private static final int STEP_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSIONS = 2001;
    private static final int REQUEST_OVERLAY = 2002;
    private static final int REQUEST_NOTIFICATION = 2003;

    /**
     * False only when the launching intent says so; then the notification step never counts as
     * missing.
     */
    private boolean askNotificationAccess = true;
    // -1 while no pass runs, otherwise the step whose answer is awaited.
    private int step = -1;
    private TextView messageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission_dialog);
        if (getIntent() != null) {
            askNotificationAccess = getIntent().getBooleanExtra("extra_notification_alert", true);
        }
        messageView = findViewById(R.id.permission_message);
        Button button = findViewById(R.id.permission_button);
        button.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // During a pass the result callbacks move it on, so onResume acts only when idle.
        if (step < 0) {
            if (isDone()) {
                finish();
            } else {
                updateMessage();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Ignored while a pass runs, so repeated taps cannot start a second request.
        if (v.getId() == R.id.permission_button && step < 0) {
            requestNext();
        }
    }

    /**
     * Opens the first missing step after the current one; at the end of the pass it closes when
     * everything is granted, else it waits for the button again.
     */
    private void requestNext() {
        // With step at -1 this starts at STEP_RUNTIME; after an answer it resumes with the
        // following step. A step already granted, or one whose page cannot open, is skipped.
        for (step = step + 1; step <= STEP_NOTIFICATION; step++) {
            if (isMissing(step) && launch(step)) {
                // HomeMainFragment reflects grants in its tip only after the first request.
                AppUtils.putBoolean(this, "is_first_request_permission", false);
                return;
            }
        }
        // Back to idle so the button and onResume act again.
        step = -1;
        if (isDone()) {
            finish();
        } else {
            updateMessage();
        }
    }

    /**
     * Returns false when the request or settings page could not be started.
     */
    private boolean launch(int which) {
        try {
            if (which == STEP_RUNTIME) {
                ActivityCompat.requestPermissions(this, missingPermissions(), REQUEST_PERMISSIONS);
            } else if (which == STEP_OVERLAY) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, REQUEST_OVERLAY);
            } else {
                startActivityForResult(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS), REQUEST_NOTIFICATION);
            }
            return true;
        } catch (Exception e) {
            // A device without the settings page skips that step.
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSIONS) {
            requestNext();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The settings pages return no result; the grant is read again instead.
        if (requestCode == REQUEST_OVERLAY || requestCode == REQUEST_NOTIFICATION) {
            requestNext();
        }
    }

    /**
     * Read again on each call, so it reflects grants made since; empty when all are granted.
     */
    private String[] missingPermissions() {
        List<String> missing = new ArrayList<>();
        for (String permission : RUNTIME_PERMISSIONS) {
            if (!AppUtils.hasPermission(this, permission)) {
                missing.add(permission);
            }
        }
        return missing.toArray(new String[0]);
    }

    private boolean isMissing(int which) {
        if (which == STEP_RUNTIME) {
            return missingPermissions().length > 0;
        } else if (which == STEP_OVERLAY) {
            return !AppUtils.canDrawOverlays(this);
        }
        // Any step past the overlay is treated as the notification step.
        return askNotificationAccess && !AppUtils.hasNotificationAccess(this);
    }

    private boolean isDone() {
        return !isMissing(STEP_RUNTIME) && !isMissing(STEP_OVERLAY) && !isMissing(STEP_NOTIFICATION);
    }

    /**
     * Names the first missing step in pass order; only called while something is missing.
     */
    private void updateMessage() {
        if (isMissing(STEP_RUNTIME)) {
            messageView.setText(R.string.act_permission_runtime);
        } else if (isMissing(STEP_OVERLAY)) {
            messageView.setText(R.string.act_permission_overlay);
        } else {
            messageView.setText(R.string.act_permission_notification);
        }
    }
}
