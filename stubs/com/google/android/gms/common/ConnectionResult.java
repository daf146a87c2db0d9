/*
 * Stand-in for Google Play services' ConnectionResult (push and sign-in services are not rebuilt here).
 * Only the result code the app compares against.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
