package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

/**
 * Stand-in for the client of the Facebook SDK, a sign-in service that is not reached here: there is no
 * network and no account. It never holds a session. Authorizing reports completion at once with no
 * token, so the caller's waiting action goes on; every request fails, as no server is reached; a
 * dialog reports cancel, as nothing is shown or posted.
 */
public class Facebook {

    /**
     * Listener for authorizing and dialogs.
     */
    public interface DialogListener {
        void onComplete(Bundle values);

        void onCancel();

        void onError(DialogError error);

        void onFacebookError(FacebookError error);
    }

    public Facebook(String appId) {
    }

    public boolean isSessionValid() {
        return false;
    }

    public void authorize(Activity activity, String[] permissions, DialogListener listener) {
        listener.onComplete(new Bundle());
    }

    public String request(String graphPath) throws IOException {
        throw new IOException("no network");
    }

    public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
        listener.onCancel();
    }
}
