/*
 * Stand-in for Google Play services (see README): whether a Data Layer call succeeded.
 */
package com.google.android.gms.common.api;

public class Status {

    public static final Status SUCCESS = new Status(0);
    /** The call named a node that is not connected, or the client was not connected. */
    public static final Status NOT_CONNECTED = new Status(1);

    private final int mStatusCode;

    private Status(int statusCode) {
        mStatusCode = statusCode;
    }

    public boolean isSuccess() {
        // Only code 0 counts as success here; the library also counts negative codes.
        return mStatusCode == 0;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + mStatusCode + "}";
    }
}
