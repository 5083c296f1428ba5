package com.android.vending.billing;

import android.content.Context;

/**
 * Stand-in for the in-app billing service (obfuscated names), which cannot be had here. It answers
 * unpaid: no purchase request is ever started.
 */
public class BillingService {

    public void a(Context context) {
    }

    public static void a(c observer) {
    }

    public boolean a(String sku, String developerPayload) {
        return false;
    }
}
