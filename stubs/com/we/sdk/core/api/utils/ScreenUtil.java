/*
 * Stand-in for ScreenUtil of the "we" ad SDK (com.we.sdk), which no package registry serves.
 */
package com.we.sdk.core.api.utils;

import android.content.Context;

public class ScreenUtil {
    /** dp to px by the display density, rounded. */
    public static int dip2px(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}
