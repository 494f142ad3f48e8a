/*
 * Stand-in for Google Play services (see README): the result type of a failed connection. The
 * stand-in's connection to the paired device inside this app never fails, so it carries nothing.
 */
package com.google.android.gms.common;

/**
 * Carries no error code or resolution here, unlike the library's class.
 */
public class ConnectionResult {
}
