package com.facebook.android;

/**
 * Stand-in for the Facebook SDK's dialog error, which cannot be had here. The stand-in Facebook never
 * reports it.
 */
public class DialogError extends Throwable {
}
