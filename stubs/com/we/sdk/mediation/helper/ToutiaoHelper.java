/*
 * Stand-in for the Toutiao helper of the "we" ad SDK's mediation (com.we.sdk), which no package
 * registry serves: it starts the Toutiao SDK with the line item's "app_id", reads its "code_id"
 * and maps Toutiao error codes to AdError.
 */
package com.we.sdk.mediation.helper;

import android.content.Context;

import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.we.sdk.core.api.listener.AdError;

import java.util.Map;

public class ToutiaoHelper {

    public static final String KEY_APP_ID = "app_id";
    public static final String KEY_CODE_ID = "code_id";

    public static void init(Context context, Map<String, String> serverExtras) {
        String appId = serverExtras != null ? serverExtras.get(KEY_APP_ID) : null;
        TTAdSdk.init(context, appId);
    }

    public static String getCodeId(Map<String, String> serverExtras) {
        return serverExtras != null ? serverExtras.get(KEY_CODE_ID) : null;
    }

    public static AdError getAdError(int code, String message) {
        AdError adError;
        switch (code) {
            case TTAdSdk.ERROR_NO_AD:
                adError = AdError.NO_FILL();
                break;
            case TTAdSdk.ERROR_INVALID_REQUEST:
                adError = AdError.INVALID_REQUEST();
                break;
            default:
                adError = AdError.INTERNAL_ERROR();
                break;
        }
        return adError.appendError(code, message);
    }
}
