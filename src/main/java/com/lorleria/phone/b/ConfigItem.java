/*
 * Builds a config from JSON, returning null instead of throwing when the "e" key is missing or not
 * a number, or when an "attr" entry cannot be read as a string.
 */
package com.lorleria.phone.b;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigItem extends BaseConfig {

    public static ConfigItem fromJson(JSONObject json) {
        try {
            ConfigItem item = new ConfigItem();
            fillFromJson(json, item);
            return item;
        } catch (JSONException e) {
            return null;
        }
    }
}
