package com.a.a;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the sign-in service's SDK helpers (obfuscated class e), which cannot be had here. It
 * only parses a response as JSON.
 */
public class e {

    public static JSONObject c(String response) throws JSONException {
        return new JSONObject(response);
    }
}
