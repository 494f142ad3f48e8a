/*
 * Stand-in for the Wearable Data Layer (see README): sends a message with a path and bytes to a
 * connected node, which delivers it to the app's listener services.
 */
package com.google.android.gms.wearable;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class MessageApi {

    public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId,
                                                       String path, byte[] data) {
        if (!NodeApi.isConnected(client, nodeId)) {
            return new PendingResult<SendMessageResult>(new SendMessageResult(Status.NOT_CONNECTED));
        }
        // Delivers to the listeners before returning, and the result carries no request id, unlike
        // the library.
        Wearable.deliver(client.getContext(), new Intent()
                .putExtra(Wearable.EXTRA_PATH, path)
                .putExtra(Wearable.EXTRA_MESSAGE_DATA, data));
        return new PendingResult<SendMessageResult>(new SendMessageResult(Status.SUCCESS));
    }

    public static class SendMessageResult {
        private final Status mStatus;

        SendMessageResult(Status status) {
            mStatus = status;
        }

        public Status getStatus() {
            return mStatus;
        }
    }
}
