/*
 * Stand-in for the Wearable Data Layer of Google Play services (see README). The real client talks
 * to the Google Play services app and through it to the paired device. Here the phone and the watch
 * halves are one app, so the paired device is this app: a message or a data item is delivered by
 * starting each service of the app that declares BIND_LISTENER.
 */
package com.google.android.gms.wearable;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

public class Wearable {

    /**
     * This stub uses a bare Object where Play services has an Api passed to
     * GoogleApiClient.Builder.addApi.
     */
    public static final Object API = new Object();
    public static final DataApi DataApi = new DataApi();
    public static final MessageApi MessageApi = new MessageApi();
    public static final NodeApi NodeApi = new NodeApi();

    static final String ACTION_BIND_LISTENER = "com.google.android.gms.wearable.BIND_LISTENER";
    static final String EXTRA_PATH = "path";
    static final String EXTRA_MESSAGE_DATA = "message_data";
    static final String EXTRA_DATA_MAP = "data_map";

    /** Starts every listener service of the app with the event's extras. */
    static void deliver(Context context, Intent event) {
        Intent listeners = new Intent(ACTION_BIND_LISTENER).setPackage(context.getPackageName());
        for (ResolveInfo info : context.getPackageManager().queryIntentServices(listeners, 0)) {
            Intent intent = new Intent(event).setClassName(info.serviceInfo.packageName, info.serviceInfo.name);
            context.startService(intent);
        }
    }
}
