/*
 * Forwards analytics events to the AppsFlyer library and drops any event when the context is null;
 * the parameterized form sends its value under the single key entry_point.
 */
package com.lorleria.phone.analytics;

import android.content.Context;

import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

public class EventTracker {
	  public static void trackEvent(Context context, String eventName)
	  {
	    if (context != null) {
	      AppsFlyerLib.getInstance().trackEvent(context, eventName, null);
	    }
	  }

	  public static void trackEventWithParam(Context context, String eventName, String paramValue) {
	    if (context != null) {
	      Map paramsMap = new HashMap();
	      paramsMap.put("entry_point", paramValue);
	      AppsFlyerLib.getInstance().trackEvent(context, eventName, paramsMap);
	    }
	  }
}
