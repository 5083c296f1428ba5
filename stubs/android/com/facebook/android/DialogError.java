package com.facebook.android;

/**
 * Stand-in for the dialog error of the Facebook SDK, a sign-in service that is not reached here. The
 * stand-in Facebook never reports it.
 */
public class DialogError extends Throwable {
}
