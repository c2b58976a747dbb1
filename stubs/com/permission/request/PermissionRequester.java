/*
 * Stand-in for the runtime-permission helper library (com.permission.request), which no package
 * registry serves. It asks the platform, through ActivityCompat, for the permissions not yet granted.
 */
package com.permission.request;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionRequester {

    /** Request code of the platform request; the result reaches the activity's onRequestPermissionsResult. */
    public static final int REQUEST_CODE = 0x7e01;

    /**
     * Asks for every permission in the list that is not granted yet.
     *
     * @param isForce      true: ask again for permissions the user has already declined; false: ask
     *                     only for those the user has not declined before
     * @param openSettings true: when every missing permission was declined before and isForce is
     *                     false, so nothing can be asked, open the app's settings page instead
     */
    public static void requestPermissions(Activity activity, List<String> permissions,
                                          boolean isForce, boolean openSettings) {
        if (activity == null || permissions == null || permissions.isEmpty()) {
            return;
        }
        List<String> missing = new ArrayList<>();
        boolean declinedBefore = false;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission)
                    == PackageManager.PERMISSION_GRANTED) {
                continue;
            }
            if (!isForce && ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                declinedBefore = true;
                continue;
            }
            missing.add(permission);
        }
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(activity,
                    missing.toArray(new String[missing.size()]), REQUEST_CODE);
        } else if (declinedBefore && openSettings) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.getPackageName(), null));
            try {
                activity.startActivity(intent);
            } catch (Exception e) {
            }
        }
    }
}
