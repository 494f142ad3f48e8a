/*
 * Stand-in for the Wearable Data Layer (see README): a connected device.
 */
package com.google.android.gms.wearable;

/**
 * Play services declares Node as an interface, but this stub makes it a class.
 */
public class Node {

    private final String mId;

    Node(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }
}
