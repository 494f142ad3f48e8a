/*
 * Stand-in for the Wearable Data Layer (see README): puts a data item, whose change is delivered to
 * the app's listener services.
 */
package com.google.android.gms.wearable;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class DataApi {

    public PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
        if (!client.isConnected()) {
            return new PendingResult<DataItemResult>(new DataItemResult(Status.NOT_CONNECTED));
        }
        // Delivers to the listeners before returning, and the result holds no DataItem, unlike the
        // library.
        Wearable.deliver(client.getContext(), new Intent()
                .putExtra(Wearable.EXTRA_PATH, request.getPath())
                .putExtra(Wearable.EXTRA_DATA_MAP, request.getDataMap().toBundle()));
        return new PendingResult<DataItemResult>(new DataItemResult(Status.SUCCESS));
    }

    public static class DataItemResult {
        private final Status mStatus;

        DataItemResult(Status status) {
            mStatus = status;
        }

        public Status getStatus() {
            return mStatus;
        }
    }
}
