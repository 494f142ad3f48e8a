/*
 * Stand-in for the Wearable Data Layer (see README): the typed values of a data item, kept in a
 * Bundle so that they travel in the delivering Intent.
 */
package com.google.android.gms.wearable;

import android.os.Bundle;

/**
 * Holds only ints and booleans here; the library's map takes many more types.
 */
public class DataMap {

    private final Bundle mBundle;

    DataMap() {
        this(new Bundle());
    }

    DataMap(Bundle bundle) {
        mBundle = bundle;
    }

    Bundle toBundle() {
        return mBundle;
    }

    public void putInt(String key, int value) {
        mBundle.putInt(key, value);
    }

    public void putBoolean(String key, boolean value) {
        mBundle.putBoolean(key, value);
    }

    public int getInt(String key, int defaultValue) {
        return mBundle.getInt(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return mBundle.getBoolean(key, defaultValue);
    }
}
