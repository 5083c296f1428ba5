package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the helpers of the Facebook SDK, a sign-in service that is not reached here. It only
 * parses a response as JSON.
 */
public class Util {

    public static JSONObject parseJson(String response) throws JSONException {
        return new JSONObject(response);
    }
}
