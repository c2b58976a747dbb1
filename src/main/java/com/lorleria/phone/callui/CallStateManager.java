/*
 * Gathers one call's details into a CallLogInfo as call-state events arrive. When the call goes
 * idle, it hands that record to PhoneFinishActivity if both the local setting and the remote rule
 * allow it. init must run first, because it creates callInfo and registers the call-state
 * listener. A new CallLogInfo is started after each ended call.
 */
package com.lorleria.phone.callui;

import android.content.Context;
import android.content.Intent;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lorleria.phone.act.PhoneFinishActivity;
import com.lorleria.phone.contact.ContactLookup;
import com.lorleria.phone.model2.CallLogInfo;
import com.lorleria.phone.receiver.IncomingCallReceiver;
import com.lorleria.phone.util.Logger;

public class CallStateManager {
   private static CallStateManager instance;

   private CallLogInfo callInfo;
   private Context context;
   private ContactLookup contactLookup;

   public static CallStateManager getInstance() {
      synchronized (CallStateManager.class) {
         if (instance == null) {
            createInstance();
         }
      }
      return instance;
   }

   private static void createInstance() {
      synchronized (CallStateManager.class) {
         if (instance == null) {
            instance = new CallStateManager();
         }
      }
   }

   /**
    * Calling init again replaces callInfo and drops any call details gathered before it.
    */
   public void init(Context context) {
      this.context = context;
      contactLookup = new ContactLookup(context);
      callInfo = new CallLogInfo();
      IncomingCallReceiver.CallStateListener.register(this.context);
   }

   /**
    * With INCOMING_TYPE 1, OUTGOING_TYPE 2 and MISSED_TYPE 3: callType 0 over a stored 3 gives 1
    * whatever callAction is, so OFFHOOK cannot turn it into 2. callType 2 is stored as given.
    * callType 0 with OFFHOOK otherwise gives 2. A negative callType changes nothing.
    */
   public void updateCallState(String phoneNumber, int callType, int callAction) {
      if (callType == 0 && callInfo.getCallType() == CallLog.Calls.MISSED_TYPE) {
         callInfo.setCallType(CallLog.Calls.INCOMING_TYPE);
      } else
      {
         if (callType > 0) {
            callInfo.setCallType(callType);
         } else if (callAction == TelephonyManager.CALL_STATE_OFFHOOK && callType == 0) {
            callInfo.setCallType(CallLog.Calls.OUTGOING_TYPE);
         }
      }

      // A null or empty number keeps the one already recorded.
      if (!TextUtils.isEmpty(phoneNumber)) {
         callInfo.setPhoneNumber(phoneNumber);
      }
   }

   /**
    * Only one time is written per call: a positive timeStamp wins and modifiedAt is then ignored,
    * and zero or negative values write nothing.
    */
   public void setCallTimes(long timeStamp, long modifiedAt) {
      if (timeStamp > 0) {
         callInfo.setTimestamp(timeStamp);
      } else
      {
         if (modifiedAt > 0) {
            callInfo.setLastModified(modifiedAt);
         }
      }
   }

   public void onCallEnded(int callAction, String phoneNumber) {
      // An idle state launches nothing, and callInfo is kept, unless updateCallState has stored a
      // positive type.
      if (callAction == TelephonyManager.CALL_STATE_IDLE && callInfo.getCallType() > 0) {
         launchFinishActivity();
      }
   }

   private void launchFinishActivity() {
      try {
         if (SettingsManager.getInstance(context)
               .isCallAssistantEnabled()
               && UiConfigManager.getInstance(context).shouldShowCallAssistant()) {
            Intent finishIntent =
                  new Intent(context, PhoneFinishActivity.class);
            // callInfo is put in the intent and replaced by a new one below, so the extra keeps
            // this call's data.
            finishIntent.putExtra("extra_callinfo", callInfo);

            // Needed because context may be an application context rather than an Activity.
            finishIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(finishIntent);
         }
      } catch (Exception e) {
         Logger.error("colorcall", "error : " + e);
      }
      // Runs even when the assistant is off, the remote rule refuses it or the launch failed, so
      // the next call starts clean.
      callInfo = new CallLogInfo();
   }
}
