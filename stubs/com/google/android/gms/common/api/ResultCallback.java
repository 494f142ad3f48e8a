/*
 * Stand-in for Google Play services (see README): called back with a Data Layer call's result.
 */
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
