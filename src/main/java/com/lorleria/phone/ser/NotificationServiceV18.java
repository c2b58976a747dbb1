/*
 * Hands each posted status-bar notification to NotificationActionHelper.scanActions; the connect
 * and remove callbacks do nothing.
 */
package com.lorleria.phone.ser;

import android.annotation.TargetApi;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.lorleria.phone.call.NotificationActionHelper;

/**
 * Notification listeners need API 18, JELLY_BEAN_MR2.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NotificationServiceV18 extends NotificationListenerService {
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        NotificationActionHelper.getInstance().scanActions(sbn);
    }

    @Override
    public void onListenerConnected() {
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
    }
}
