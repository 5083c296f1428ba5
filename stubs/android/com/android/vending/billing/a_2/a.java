package com.android.vending.billing.a_2;

/**
 * Stand-in for the in-app billing purchase states (obfuscated enum a), which cannot be had here. Only
 * the state the app names.
 */
public enum a {
    CANCELED
}
