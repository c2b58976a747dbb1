/*
 * Provides no-op tracking hooks: every method takes its arguments and returns without doing
 * anything.
 */
package com.lorleria.phone.analytics;

import android.content.Context;

public class TrackerStub {
	  public static void initTracker(Context context)
	  {
	  }

	  public static void logEvent(String eventName)
	  {
	  }

	  public static void logEventWithParam(String eventName, String paramValue)
	  {
	  }
}
