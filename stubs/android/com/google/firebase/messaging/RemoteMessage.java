package com.google.firebase.messaging;

import java.util.Map;

/**
 * Stand-in for the push library's message, which cannot be had here. It carries only the data map
 * that the host gives it.
 */
public class RemoteMessage {

    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }

    // Called by the app under the library's obfuscated name; its result is not used, so it does nothing.
    public void a() {
    }
}
