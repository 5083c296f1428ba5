package com.android.vending.billing;

import android.app.Activity;
import android.os.Handler;

/**
 * Stand-in for the in-app billing purchase observer (obfuscated class c), which cannot be had here.
 * The stand-in BillingService never reports to it.
 */
public class c {

    public c(Activity activity, Handler handler) {
    }
}
