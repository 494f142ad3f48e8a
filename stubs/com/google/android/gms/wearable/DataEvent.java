/*
 * Stand-in for the Wearable Data Layer (see README): one changed data item.
 */
package com.google.android.gms.wearable;

/**
 * Has no getType here, unlike the library's event.
 */
public class DataEvent {

    private final DataItem mDataItem;

    DataEvent(DataItem dataItem) {
        mDataItem = dataItem;
    }

    public DataItem getDataItem() {
        return mDataItem;
    }
}
