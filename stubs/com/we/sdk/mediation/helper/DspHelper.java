/*
 * Stand-in for the exchange ("dsp") helper of the "we" ad SDK's mediation (com.we.sdk), which no
 * package registry serves: it keeps the application context for the exchange and maps exchange
 * errors to AdError.
 */
package com.we.sdk.mediation.helper;

import android.content.Context;

import com.we.sdk.core.api.listener.AdError;
import com.we.sdk.exchange.ExchangeAdError;

public class DspHelper {

    private static Context appContext;

    public static synchronized void init(Context context) {
        if (appContext == null && context != null) {
            appContext = context.getApplicationContext();
        }
    }

    public static AdError getAdError(ExchangeAdError error) {
        if (error == null) {
            return AdError.INTERNAL_ERROR();
        }
        AdError adError;
        switch (error.getCode()) {
            case ExchangeAdError.ERROR_NO_FILL:
                adError = AdError.NO_FILL();
                break;
            case ExchangeAdError.ERROR_INVALID_REQUEST:
                adError = AdError.INVALID_REQUEST();
                break;
            default:
                adError = AdError.INTERNAL_ERROR();
                break;
        }
        return adError.appendError(error.getCode(), error.getMessage());
    }
}
