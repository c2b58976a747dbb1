package com.lorleria.phone.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.lorleria.phone.App;
import com.sdk.config.PermissionRequester;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers. Preferences are the default SharedPreferences, the same file SettingsManager
 * uses.
 */
public class AppUtils {

    /**
     * Uses the application context, so every caller reaches the same default preferences file
     * whatever Context it passes.
     */
    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static boolean getBoolean(Context context, String key) {
        return getBoolean(context, key, false);
    }

    public static boolean getBoolean(Context context, String key, boolean def) {
        return prefs(context).getBoolean(key, def);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        // apply() makes the value visible to the next get at once and writes it to disk in the
        // background; the put helpers below do the same.
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static int getInt(Context context, String key, int def) {
        return prefs(context).getInt(key, def);
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static long getLong(Context context, String key, long def) {
        return prefs(context).getLong(key, def);
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static String getString(Context context, String key, String def) {
        return prefs(context).getString(key, def);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    /**
     * Hash of the theme list text last stored; empty when none was stored yet.
     */
    public static String getThemeListMd5(Context context) {
        // The empty default never equals a 32-character hash from md5().
        return getString(context, "pref_theme_list_md5", "");
    }

    public static void saveThemeListMd5(Context context, String md5) {
        putString(context, "pref_theme_list_md5", md5);
    }

    /**
     * Stores the theme list version that ThemeManager keeps under "pref_theme_ver".
     */
    public static void saveVersion(Context context, String version) {
        try {
            // A version that is not a whole decimal number, null included, is logged and the
            // stored value is left as it was.
            putInt(context, "pref_theme_ver", Integer.parseInt(version));
        } catch (NumberFormatException e) {
            Logger.error("colorcall", "error : " + e);
        }
    }

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 rounds positive results to the nearest pixel: 3 dp at density 1.5 is 4.5 +
        // 0.5, giving 5. Negative values truncate toward zero instead: -3 dp gives -4.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Lower-case hex MD5 of the UTF-8 text; null for null text.
     */
    public static String md5(String text) {
        if (text == null) {
            return null;
        }
        try {
            // The MD5 digest is 16 bytes, so the result is always 32 hex characters.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                // The mask turns the signed byte into 0..255, so each byte prints as exactly two
                // digits, e.g. -1 as "ff".
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (Exception e) {
            // Any failure gives null, the same as null input, so callers cannot tell the two
            // apart.
            return null;
        }
    }

    public static File getThemeDir(Context context) {
        File dir = new File(context.getFilesDir(), "themes");
        // The directory is created on first use. The same File is returned whether or not mkdirs
        // succeeds.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * The file is named by the md5 of the theme name, the same value as the theme id.
     */
    public static String getThemeFilePath(Context context, String name) {
        // A null name makes md5 return null, and the File constructor then throws
        // NullPointerException.
        return new File(getThemeDir(context), md5(name)).getAbsolutePath();
    }

    public static void copyAsset(Context context, String assetName, String destPath) {
        InputStream input = null;
        OutputStream output = null;
        try {
            File dest = new File(destPath);
            // A bare file name has no parent, so there is nothing to create.
            if (dest.getParentFile() != null) {
                dest.getParentFile().mkdirs();
            }
            input = context.getAssets().open(assetName);
            output = new FileOutputStream(dest);
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 at the end of the asset. Any failure is logged and swallowed and may
            // leave a partial file at destPath.
            while ((count = input.read(buffer)) > 0) {
                output.write(buffer, 0, count);
            }
        } catch (Exception e) {
            Logger.error("colorcall", "error : " + e);
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * True while FileDownloader has the url/path task pending or running.
     */
    public static boolean isDownloading(String url, String filePath) {
        // The task is looked up by the url and path pair, so the same url saved to another path
        // counts as a different task.
        return FileDownloadStatus.isIng(FileDownloader.getImpl().getStatus(url, filePath));
    }

    /**
     * Percent 0..100 of the FileDownloader task with this id; 0 while the total is unknown.
     */
    public static int getProgress(int downloadId) {
        long total = FileDownloader.getImpl().getTotal(downloadId);
        // A total that is unknown or not yet known is reported as 0 rather than dividing by zero.
        if (total <= 0) {
            return 0;
        }
        long soFar = FileDownloader.getImpl().getSoFar(downloadId);
        // The multiplication is done in long, so large files do not overflow int: 30,000,000 of
        // 60,000,000 bytes gives 50.
        return (int) (soFar * 100 / total);
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean canDrawOverlays(Context context) {
        // Below M the overlay permission is granted at install, so there is nothing to check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        }
        return true;
    }

    /**
     * True when this app is an enabled notification listener (read from the setting itself: the
     * support library's cached set is kept while the setting is unset).
     */
    public static boolean hasNotificationAccess(Context context) {
        String listeners = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        // The setting holds flattened component names ("package/class") joined by colons. Matching
        // "package/" finds any listener component of this app.
        return listeners != null && listeners.contains(context.getPackageName() + "/");
    }

    /**
     * Everything the call screen needs besides notification access: phone state, contacts, call
     * log and drawing over other apps.
     */
    public static boolean hasRequiredPermissions(Context context) {
        return hasPermission(context, android.Manifest.permission.READ_PHONE_STATE)
                && hasPermission(context, android.Manifest.permission.READ_CONTACTS)
                && hasPermission(context, android.Manifest.permission.READ_CALL_LOG)
                && canDrawOverlays(context);
    }

    /**
     * Opens the system page that grants drawing over other apps to this app. From an Activity the
     * page is started for requestCode.
     */
    public static void handleFloat(Context context, int requestCode) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        // The "package:" Uri opens this app's own entry rather than the list of all apps.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + context.getPackageName()));
        startSettings(context, intent, requestCode);
    }

    /**
     * Opens the system usage access page.
     */
    public static void handleUse(Context context) {
        // The usage access settings action exists only from LOLLIPOP on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        startSettings(context, new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), 0);
    }

    private static void startSettings(Context context, Intent intent, int requestCode) {
        try {
            // Only an Activity can receive the result. Any other Context needs
            // FLAG_ACTIVITY_NEW_TASK to start an activity.
            if (context instanceof Activity) {
                ((Activity) context).startActivityForResult(intent, requestCode);
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (Exception e) {
            // A device with no activity for the intent only gets a log line, not a crash.
            Logger.error("colorcall", "error : " + e);
        }
    }

    /**
     * The ad placement id configured under this name; null when the config has none.
     */
    public static String getPlacementId(String name) {
        return PermissionRequester.getConfig(App.getContext(), name);
    }

    public static String getToday() {
        // Locale.US keeps the digits Western whatever the device language, so the text compares
        // equal across language changes.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    public static String getDayText() {
        // This and the next two texts are for display and follow the device language.
        return new SimpleDateFormat("MMMM d", Locale.getDefault()).format(new Date());
    }

    public static String getWeekText() {
        return new SimpleDateFormat("EEEE", Locale.getDefault()).format(new Date());
    }

    public static String getTimeText() {
        // HH is always 24-hour, regardless of the device's 12/24-hour setting.
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
    }
}
