package com.a.a;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

/**
 * Stand-in for the sign-in service's SDK client (obfuscated class b), which cannot be had here: there
 * is no network and no account. It never holds a session. Authorizing reports completion at once with
 * no token, so the caller's waiting action goes on; every request fails, as no server is reached; a
 * dialog reports cancel, as nothing is shown or posted.
 */
public class b {

    /**
     * Listener for authorizing and dialogs.
     */
    public interface a {
        void a(Bundle values);

        void a();

        void a(com.a.a.a error);

        void a(c error);
    }

    public b(String appId) {
    }

    public boolean a() {
        return false;
    }

    public void a(Activity activity, String[] permissions, a listener) {
        listener.a(new Bundle());
    }

    public String a(String graphPath) throws IOException {
        throw new IOException("no network");
    }

    public void a(Context context, String action, Bundle parameters, a listener) {
        listener.a();
    }
}
