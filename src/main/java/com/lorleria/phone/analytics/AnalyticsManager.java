package com.lorleria.phone.analytics;

import android.content.Context;

public class AnalyticsManager
{
  private static AnalyticsManager instance;
  private Context context;

  private AnalyticsManager()
  {
  }

  /**
   * Each call replaces the stored context, so events use the context passed most recently; only
   * its application context is kept, so no activity is held.
   */
  public static AnalyticsManager getInstance(Context context)
  {
    if (instance == null) {
      createInstance();
    }
    instance.setContext(context);
    return instance;
  }

  private static synchronized void createInstance() {
    if (instance == null)
      instance = new AnalyticsManager();
  }

  private void setContext(Context context)
  {
    this.context = context == null ? null : context.getApplicationContext();
  }

  /**
   * Goes to TrackerStub, which does nothing. Only trackEvent and trackEventWithParam reach
   * EventTracker.
   */
  public void trackLaunch() {
    TrackerStub.initTracker(this.context);
  }

  public void resume() {
    
  }

  public void pause() {
    
  }

  public void trackEvent(String eventName) {
    EventTracker.trackEvent(this.context, eventName);
  }

  public void trackEventWithParam(String eventName, String param) {
    EventTracker.trackEventWithParam(this.context, eventName, param);
  }
}
