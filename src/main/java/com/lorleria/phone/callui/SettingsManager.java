/*
 * Keeps the user's call-screen switches in the default SharedPreferences behind a lazily created
 * singleton. Only the call assistant switch can be written here, and both switches read as true
 * until false has been stored.
 */
package com.lorleria.phone.callui;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SettingsManager {
   private static SettingsManager instance;

   private Context context;
   private SharedPreferences prefs;

   public static SettingsManager getInstance(Context context) {
      synchronized (SettingsManager.class) {
         if (instance == null) {
            createInstance(context);
         }
      }
      return instance;
   }

   private static void createInstance(Context context) {
      synchronized (SettingsManager.class) {
         if (instance == null) {
            instance = new SettingsManager(context);
         }
      }
   }

   /**
    * The application context is stored so the singleton never holds on to an Activity, and the
    * context passed to later getInstance calls is ignored.
    */
   private SettingsManager(Context context) {
      this.context = context.getApplicationContext();
      prefs =
            PreferenceManager.getDefaultSharedPreferences(this.context);
   }

   public boolean isFlashScreenEnabled() {
      if (prefs != null) {
         return prefs.getBoolean("pref_color_flash_screen_enabled",
               true);
      }
      return false;
   }

   public void setCallAssistantEnabled(boolean enabled) {
      if (prefs != null) {
         // apply writes to disk in the background, but isCallAssistantEnabled sees the new value
         // at once.
         prefs.edit().putBoolean("pref_call_assistant_enabled",
               enabled).apply();
      }
   }

   public boolean isCallAssistantEnabled() {
      if (prefs != null) {
         return prefs.getBoolean("pref_call_assistant_enabled",
               true);
      }
      return false;
   }
}
