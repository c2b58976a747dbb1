/*
 * Holds an on/off switch, a delay and an optional lowercase tag list read from a JSON object;
 * subclasses build instances through fillFromJson, and callers then ask isEnabled and isAllowed.
 */
package com.lorleria.phone.b;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseConfig {
    private int enableState;
    private long delayMillis;
    private List<String> attributes;

    protected BaseConfig() {
    }

    public boolean isEnabled() {
        // Only the value 1 read from key "e" counts as enabled; 0, 2 or any other number means
        // disabled.
        return enableState == 1;
    }

    /**
     * Check that the tag has not been limited from attr.<br>
     * 检查该tag是否没有被attr限制
     *
     * @param attr tag
     * @return true:可适用该tag. false:不可用该tag
     */
    public boolean isAllowed(String attr) {
        if (attributes == null || attributes.isEmpty()) {
            return true;
        } else {
            if (attr == null) {
                return false;
            } else {
                // Tags are stored lowercased, so "Home" matches a stored "home".
                return attributes.contains(attr.toLowerCase());
            }
        }
    }

    protected static void fillFromJson(JSONObject json, BaseConfig out) throws JSONException {
        out.enableState = json.getInt("e");
        JSONArray attrArray = json.optJSONArray("attr");
        if (attrArray != null) {
            out.attributes = new ArrayList<>();
            for (int i = 0; i < attrArray.length(); i++) {
                out.attributes.add(attrArray.getString(i).toLowerCase());
            }
        }
        // A missing "d" leaves the delay at 0.
        out.delayMillis = json.optLong("d", 0);
    }
}
