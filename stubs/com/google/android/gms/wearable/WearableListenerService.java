/*
 * Stand-in for the Wearable Data Layer (see README): the base of the app's listener services. It is
 * started with the Intent that Wearable.deliver builds and turns it back into onDataChanged or
 * onMessageReceived; its own handlers do nothing.
 */
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import java.util.Collections;

public class WearableListenerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // This stub returns null, whereas Play services returns a binder, so events arrive only
        // through onStartCommand.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String path = intent.getStringExtra(Wearable.EXTRA_PATH);
        Bundle dataMap = intent.getBundleExtra(Wearable.EXTRA_DATA_MAP);
        if (dataMap != null) {
            // The host is always the fixed paired node id, not the sender's as in Play services.
            Uri uri = Uri.parse("wear://" + NodeApi.PAIRED_NODE.getId() + path);
            DataEvent event = new DataEvent(new DataItem(uri, new DataMap(dataMap)));
            onDataChanged(new DataEventBuffer(Collections.singletonList(event)));
        } else {
            onMessageReceived(new MessageEvent(path, intent.getByteArrayExtra(Wearable.EXTRA_MESSAGE_DATA)));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onDataChanged(DataEventBuffer dataEvents) {
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }

    public void onPeerConnected(Node peer) {
    }

    public void onPeerDisconnected(Node peer) {
    }
}
