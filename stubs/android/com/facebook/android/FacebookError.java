package com.facebook.android;

/**
 * Stand-in for the request error of the Facebook SDK, a sign-in service that is not reached here. The
 * stand-in Facebook never reports it.
 */
public class FacebookError extends RuntimeException {
}
