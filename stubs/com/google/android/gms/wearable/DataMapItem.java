/*
 * Stand-in for the Wearable Data Layer (see README): reads the map of an arrived data item.
 */
package com.google.android.gms.wearable;

public class DataMapItem {

    private final DataMap mDataMap;

    private DataMapItem(DataMap dataMap) {
        mDataMap = dataMap;
    }

    public static DataMapItem fromDataItem(DataItem dataItem) {
        // Shares the item's map here; the library parses the item's bytes instead.
        return new DataMapItem(dataItem.getDataMap());
    }

    public DataMap getDataMap() {
        return mDataMap;
    }
}
