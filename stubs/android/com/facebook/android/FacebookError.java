package com.facebook.android;

/**
 * Stand-in for the Facebook SDK's request error, which cannot be had here. The stand-in Facebook never
 * reports it.
 */
public class FacebookError extends RuntimeException {
}
