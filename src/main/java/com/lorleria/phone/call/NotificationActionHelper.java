/*
 * A process-wide singleton that remembers the answer and decline PendingIntents found on a call
 * notification and fires them on request. scanActions compares each action title, ignoring case,
 * against fixed label lists in several languages, and stores the intent of every match; a later
 * match overwrites an earlier one. performAnswer and performDecline send whichever intent is
 * stored, and do nothing while it is null. No method clears a stored intent, so it stays until it
 * is replaced.
 */
package com.lorleria.phone.call;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import com.lorleria.phone.util.Logger;

public class NotificationActionHelper {
    /**
     * Each entry must equal the whole action title, ignoring case; a title that merely contains a
     * label does not match.
     */
    private static final String[] ANSWER_LABELS = new String[]{
            "Answer", // Default
            "接听", // Chinese
            "إجابة", // Arabic
            "Antworten", // German
            "Répondre", // French
            "Responda", // Portuguese
            "उत्तर", // Hindi
            "Responder", // Spanish
            "Risposta", // Italian
            "Cevap",//Turkish
            "Answer"
    };
    private static final String[] DECLINE_LABELS = new String[]{
            "Decline", // Default
            "拒绝", // Chinese
            "رفض", // Arabic
            "Ablehnen", // German
            "Déclin", // French
            "Declínio", // Portuguese
            "पतन", // Hindi
            "Declínio", // Spanish
            "Declino", // Italian
            "düşüş", // Turkish
            "Decline"
    };

    private static final NotificationActionHelper INSTANCE = new NotificationActionHelper();

    private PendingIntent answerIntent;
    private PendingIntent declineIntent;

    public static NotificationActionHelper getInstance() {
        return INSTANCE;
    }

    public void setAnswerIntent(PendingIntent answer) {
        answerIntent = answer;
    }

    public void setDeclineIntent(PendingIntent decline) {
        declineIntent = decline;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void scanActions(StatusBarNotification sbn) {
        try {
            // A notification with no actions leaves both stored intents unchanged. A null action
            // title throws; the catch logs it, and the remaining actions are not scanned.
            if (sbn.getNotification().actions != null) {
                for (Notification.Action action : sbn.getNotification().actions) {
                    for (String answerLabelStr : ANSWER_LABELS) {
                        if (action.title.toString().equalsIgnoreCase(answerLabelStr)) {
                            setAnswerIntent(action.actionIntent);
                        }
                    }
                    for (String declineLabelStr : DECLINE_LABELS) {
                        if (action.title.toString().equalsIgnoreCase(declineLabelStr)) {
                            setDeclineIntent(action.actionIntent);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("colorcall", "error : " + e);
        }
    }

    public void performAnswer() {
        try {
            if (answerIntent != null) {
                answerIntent.send();
            }
        } catch (PendingIntent.CanceledException e) {
            Logger.error("colorcall", "error : " + e);
        }
    }

    /**
     * A cancelled intent is logged and not retried, and the stored reference is kept.
     */
    public void performDecline() {
        try {
            if (declineIntent != null) {
                declineIntent.send();
            }
        } catch (PendingIntent.CanceledException e) {
            Logger.error("colorcall", "error : " + e);
        }
    }
}
