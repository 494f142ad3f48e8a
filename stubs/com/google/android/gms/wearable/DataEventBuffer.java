/*
 * Stand-in for the Wearable Data Layer (see README): the data changes handed to a listener.
 */
package com.google.android.gms.wearable;

import java.util.Iterator;
import java.util.List;

/**
 * Has no getCount or release here, unlike the library's buffer.
 */
public class DataEventBuffer implements Iterable<DataEvent> {

    private final List<DataEvent> mEvents;

    DataEventBuffer(List<DataEvent> events) {
        mEvents = events;
    }

    @Override
    public Iterator<DataEvent> iterator() {
        return mEvents.iterator();
    }
}
