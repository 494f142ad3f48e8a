/*
 * Stand-in for the Wearable Data Layer (see README): a data item ready to be put.
 */
package com.google.android.gms.wearable;

public class PutDataRequest {

    private final String mPath;
    private final DataMap mDataMap;

    PutDataRequest(String path, DataMap dataMap) {
        mPath = path;
        mDataMap = dataMap;
    }

    String getPath() {
        return mPath;
    }

    DataMap getDataMap() {
        return mDataMap;
    }
}
