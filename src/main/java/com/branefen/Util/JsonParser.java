/*
 * Looks up a key in a parsed JSON object without null checks at the call site, always yielding a
 * string.
 */
package com.branefen.Util;

import org.json.JSONObject;

/**
 * Reads the JSON strings that Unity and the studio server send.
 */
public class JsonParser {

    /**
     * The value of key as a string; "" when the object is null (the JSON did not parse) or has no
     * such key.
     */
    public static String getString(JSONObject obj, String key) {
        if (obj == null) {
            return "";
        }
        // optString converts non-string values, so a number 5 comes back as "5".
        return obj.optString(key, "");
    }
}
