/*
 * Stand-in for the Wearable Data Layer (see README): a data item as it arrives, with its URI
 * (wear://node/path) and its map.
 */
package com.google.android.gms.wearable;

import android.net.Uri;

public class DataItem {

    private final Uri mUri;
    private final DataMap mDataMap;

    DataItem(Uri uri, DataMap dataMap) {
        mUri = uri;
        mDataMap = dataMap;
    }

    public Uri getUri() {
        return mUri;
    }

    /**
     * Package-private here; the library's item exposes its bytes through getData instead.
     */
    DataMap getDataMap() {
        return mDataMap;
    }
}
