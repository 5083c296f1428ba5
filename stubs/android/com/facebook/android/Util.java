package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's helpers, which cannot be had here. It only parses a response as
 * JSON.
 */
public class Util {

    public static JSONObject parseJson(String response) throws JSONException {
        return new JSONObject(response);
    }
}
