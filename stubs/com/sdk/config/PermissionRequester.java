/*
 * Stand-in for the remote-config service client (com.sdk.config), which no package registry serves.
 *
 * getConfig reads the config from a JSON object file instead of a server. The file is named by the
 * Java system property "remote.config.file" (for example -Dremote.config.file=/tmp/config.json, or
 * System.setProperty in a test). The file is read on every call, so a run or test may change it.
 * No property, no file or text that is not a JSON object: every key reads as null.
 */
package com.sdk.config;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class PermissionRequester {

    public static final String CONFIG_FILE_PROPERTY = "remote.config.file";

    /**
     * The value for key: a string value as it is, any other value (object, array, number,
     * boolean) as its JSON text; null when the key, the file or the setting is missing.
     */
    public static String getConfig(Context ctx, String key) {
        JSONObject config = readConfig();
        if (config == null || key == null) {
            return null;
        }
        Object value = config.opt(key);
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof String) {
            return (String) value;
        }
        return value.toString();
    }

    /** The network operator's name, or null when there is no telephony service. */
    public static String getCarrier(Context ctx) {
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return null;
        }
        return tm.getNetworkOperatorName();
    }

    private static JSONObject readConfig() {
        String path = System.getProperty(CONFIG_FILE_PROPERTY);
        if (path == null || path.isEmpty()) {
            return null;
        }
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return new JSONObject(new String(out.toByteArray(), "UTF-8"));
        } catch (Exception e) {
            return null;
        }
    }
}
