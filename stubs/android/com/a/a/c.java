package com.a.a;

/**
 * Stand-in for one of the two error types of the sign-in service's SDK (obfuscated class c), which
 * cannot be had here. The stand-in b never reports it.
 */
public class c extends Throwable {
}
