/*
 * Stand-in for Google Play services (see README): the result of a Data Layer call. The stand-in
 * finishes each call before returning, so the result is already there.
 */
package com.google.android.gms.common.api;

public class PendingResult<R> {

    private final R mResult;

    public PendingResult(R result) {
        mResult = result;
    }

    public R await() {
        return mResult;
    }

    public void setResultCallback(ResultCallback<R> callback) {
        // Calls back within this call, whereas the library posts the result to the main thread.
        callback.onResult(mResult);
    }
}
