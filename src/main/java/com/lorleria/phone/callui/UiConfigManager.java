/*
 * Turns remote configuration values from PermissionRequester.getConfig into yes/no answers for the
 * call UI. The banner and popup flags read the "ui_control" JSON that load() parsed, while the
 * string switches are fetched fresh on each call. The call assistant rule is the "cah" object
 * inside "CFS_config". refreshCfsConfig parses it at most about once an hour, and
 * shouldShowCallAssistant checks it against the carrier.
 */
package com.lorleria.phone.callui;

import android.content.Context;
import android.text.format.DateUtils;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import com.sdk.config.PermissionRequester;
import com.lorleria.phone.b.ConfigItem;
import com.lorleria.phone.util.AppUtils;
import com.lorleria.phone.util.Logger;

public class UiConfigManager {
   private static UiConfigManager instance;

   private Context context;

   private JSONObject config;

   private Random random;

   private ConfigItem callConfig;

   public static UiConfigManager getInstance(Context context) {
      synchronized (UiConfigManager.class) {
         if (instance == null) {
            createInstance(context);
         }
      }
      return instance;
   }

   private static void createInstance(Context context) {
      synchronized (UiConfigManager.class) {
         if (instance == null) {
            instance = new UiConfigManager(context);
         }
      }
   }

   private UiConfigManager(Context context) {
      random = new Random(System.currentTimeMillis());
      this.context = context.getApplicationContext();
   }

   /**
    * Any failure, such as a missing value or malformed JSON, is swallowed and leaves config as it
    * was, which is null if no load has succeeded yet.
    */
   public void load() {
      String ui_control = null;
      try {
         ui_control = PermissionRequester.getConfig(context, "ui_control");
         config = new JSONObject(ui_control);
      } catch (Exception e) {
      }
      Logger.debug("colorcall", "uiControl : " + config);
   }

   public boolean isBannerEnabled() {
      return readBannerFlag();
   }

   public boolean isPopupEnabled() {
      return readPopupFlag();
   }

   private boolean readBannerFlag() {
      try {
         // Only a value of 1 counts. A null config, a missing key or a non-numeric value all throw
         // and read as false.
         return (config.getInt("show_banner") == 1);
      } catch (Exception e) {
         return false;
      }
   }

   private boolean readPopupFlag() {
      try {
         return (config.getInt("show_popup") == 1);
      } catch (Exception e) {
         return false;
      }
   }

   public String getThemeList() {
      return PermissionRequester.getConfig(context, "theme_list");
   }

   public boolean isForceRequestPermissions() {
      final String input =
            PermissionRequester.getConfig(context, "force_request_permissions");
      // Only the exact lowercase string "on" enables this; null or any other text gives false.
      return "on".equals(input);
   }

   public boolean isMoveStackToBack() {
      final String input =
            PermissionRequester.getConfig(context, "move_stack_to_back");
      return "on".equals(input);
   }

   /**
    * Returns false only when the config says "0"; the value is logged.
    */
   public boolean isGuideShown() {
      final String input =
            PermissionRequester.getConfig(context, "guide_show");
      Logger.info("colorcall", "guide show : " + input);
      if ("0".equals(input)) {
         return false;
      }
      return true;
   }

   public void refreshCfsConfig() {
      if (needsCfsRefresh()) {
         String configString = PermissionRequester.getConfig(context, "CFS_config");
         parseCallConfig(configString);

         // The time is stored even when the string was null or unparsable. While callConfig is
         // still null the next refresh fetches again anyway.
         AppUtils.putLong(context,
               "pref_CFS_config_last_update",
               System.currentTimeMillis());
      }
   }

   private void parseCallConfig(String json) {
      if (json == null) {
         return;
      }

      try {
         JSONObject callCfg = new JSONObject(json)
               .optJSONObject("cah");
         // A missing or non-object "cah" entry, like malformed JSON, keeps the previous
         // callConfig.
         if (callCfg != null) {
            callConfig = ConfigItem.fromJson(callCfg);
         }
      } catch (JSONException e1) {
      }
   }

   private boolean needsCfsRefresh() {
      // Without a parsed rule the hour limit is skipped, so every refresh fetches until one parse
      // succeeds.
      if (callConfig == null) {
         return true;
      }

      final long lastUpdated =
            AppUtils.getLong(context,
                  "pref_CFS_config_last_update",
                  0L);
      final long now = System.currentTimeMillis();
      // The stored time defaults to 0, which forces a refresh. Otherwise a last update 59 minutes
      // ago does nothing, exactly 60 minutes does nothing, and anything over 60 fetches.
      return (now - lastUpdated) > DateUtils.HOUR_IN_MILLIS;
   }

   public boolean shouldShowCallAssistant() {
      // Nothing is refreshed here, so this stays false until refreshCfsConfig has parsed a "cah"
      // object.
      if (callConfig == null) {
         return false;
      }

      if (callConfig.isEnabled()) {
         final String carrier = PermissionRequester.getCarrier(context);

         if (callConfig.isAllowed(carrier)) {
            return true;
         }
      }
      return false;
   }
}
