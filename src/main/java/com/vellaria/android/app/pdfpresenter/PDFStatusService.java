/*
 * Forwards settings and commands from this device to connected Wear nodes through the Google Play
 * services Wearable API. The client is built once in onCreate. Each intent is handled one at a
 * time on the service's worker thread: it connects with a blocking call capped at
 * CONNECTION_TIME_OUT_MS, dispatches on the action, and then disconnects. Error statuses and the
 * launch command go as messages to every connected node, and setting changes are written as a data
 * item at PATH_SETTING_PARAMS. Actions not handled here go to onHandleOtherAction while the client
 * is still connected.
 */
package com.vellaria.android.app.pdfpresenter;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.util.concurrent.TimeUnit;

public class PDFStatusService extends IntentService implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    // Setting parameter key names for intent extras and the data map
    public static final String TIMER_SETTING_VALUE = "timer_setting_value";
    public static final String KEEP_SCREEN_SETTING_ALWAYS_ON = "keep_screen_setting_on";
    public static final String SETTING_PARAM_REQUEST_ID = "setting_param_request_id";

    public static final String ACTION_SEND_ERR_MSG = "com.vellaria.android.app.pdfpresenter.action_send_err_msg";
    public static final String ACTION_CHANGE_SETTING_PARAMS = "com.vellaria.android.app.pdfpresenter.action_change_setting_params";
    public static final String ACTION_LAUNCH_WEAR_APP = "com.vellaria.android.app.pdfpresenter.action_launch_wear_app";

    public static final String ERROR_MSG_PARAM = "err_msg_param";

    private static final String TAG = "PDFStatusService";
    /**
     * The blockingConnect limit. If the client is not connected within this time, the intent is
     * only logged and then dropped.
     */
    private static final long CONNECTION_TIME_OUT_MS = 500;

    private static final String PATH_SETTING_STATUS = "/app_setting_status";
    /**
     * Prefix for the error payload; an errStatus of 3 is sent as the bytes of "err_status:3".
     */
    private static final String ERROR_MESSAGE_ON_SETTING = "err_status:";
    private static final String PATH_LAUNCH_COMMAND = "/app_launch_command";

    public static final String PATH_SETTING_PARAMS = "/app_setting_params";

    private GoogleApiClient mGoogleApiClient;

    public PDFStatusService() {
        super(PDFStatusService.class.getSimpleName());
    }

    // Override all method for google api client
    @Override
    public void onConnected(Bundle bundle) {}
    @Override
    public void onConnectionSuspended(int i) {}
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {}

    @Override
    public void onCreate() {
        super.onCreate();

        // Built but not connected here; each onHandleIntent call connects and disconnects on its
        // own.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

    }

    @Override
    protected void onHandleIntent(Intent intentIn) {

        Log.i(TAG, "onHandleIntent()");
        // Get Intent values
        final String action = intentIn.getAction();
        final Bundle extras = intentIn.getExtras();

        // Blocks the worker thread. The outcome is checked through isConnected below, not through
        // the returned result.
        mGoogleApiClient.blockingConnect(CONNECTION_TIME_OUT_MS, TimeUnit.MILLISECONDS);

        if (mGoogleApiClient.isConnected()) {

            if (ACTION_SEND_ERR_MSG.equals(action)) {

                // Bundle.getInt returns 0 when the extra is missing, so an absent status is sent
                // as "err_status:0".
                int errStatus = extras.getInt(ERROR_MSG_PARAM);
                Log.i(TAG, "send setting status => " + (ERROR_MESSAGE_ON_SETTING + errStatus));
                sendMessage(PATH_SETTING_STATUS, (ERROR_MESSAGE_ON_SETTING + errStatus).getBytes());

            } else if (ACTION_CHANGE_SETTING_PARAMS.equals(action)) {

                // Setting values are synced via the Data Layer
                PutDataMapRequest dataMap = PutDataMapRequest.create(PATH_SETTING_PARAMS);

                // Missing extras fall back to 0 or false, and those defaults are written into the
                // data map.
                int timerSec = extras.getInt(TIMER_SETTING_VALUE);
                Log.i(TAG, "timer setting : " + timerSec + "[sec]");
                dataMap.getDataMap().putInt(TIMER_SETTING_VALUE, timerSec);

                boolean isScreenOn = extras.getBoolean(KEEP_SCREEN_SETTING_ALWAYS_ON);
                Log.i(TAG, "screen setting always on : " + isScreenOn);
                dataMap.getDataMap().putBoolean(KEEP_SCREEN_SETTING_ALWAYS_ON, isScreenOn);

                int requestId = extras.getInt(SETTING_PARAM_REQUEST_ID);
                Log.i(TAG, "request id : " + requestId);
                dataMap.getDataMap().putInt(SETTING_PARAM_REQUEST_ID, requestId);

                PutDataRequest request = dataMap.asPutDataRequest();
                // Asynchronous: onHandleIntent does not wait for this put, and the callback only
                // logs failures.
                PendingResult<DataApi.DataItemResult> pendingResult = Wearable.DataApi.putDataItem(mGoogleApiClient, request);

                pendingResult.setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                    @Override
                    public void onResult(DataApi.DataItemResult dataItemResult) {
                        if (!dataItemResult.getStatus().isSuccess()) {
                            Log.e(TAG, "ERROR: failed to putDataItem, status code: "
                                    + dataItemResult.getStatus().getStatusCode());
                        }
                    }
                });

            } else if(ACTION_LAUNCH_WEAR_APP.equals(action)){
                // The payload is the action string itself; receivers act on the path.
                sendMessage(PATH_LAUNCH_COMMAND, ACTION_LAUNCH_WEAR_APP.getBytes());
            } else {
                onHandleOtherAction(action, extras);
            }

        } else {
            Log.e(TAG, "Failed to do " + action + " - Client disconnected from Google Play service");
        }

        // Runs whether or not the connection succeeded, so every intent starts with a fresh
        // connect.
        mGoogleApiClient.disconnect();
    }

    /**
     * Sends the messages of the actions that a subclass adds, while connected.
     */
    protected void onHandleOtherAction(String action, Bundle extras) {}

    /**
     * Waits synchronously for the connected node list, so it must run off the main thread with the
     * client connected, as it does inside onHandleIntent. The same path and bytes go to every
     * node; with zero nodes nothing is sent, and each result is only logged.
     */
    public void sendMessage( final String path, final byte[] byteStream ) {

        NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).await();
        for (Node node : nodes.getNodes()) {
            PendingResult<MessageApi.SendMessageResult> result = Wearable.MessageApi.sendMessage(
                    mGoogleApiClient, node.getId(), path, byteStream);
            result.setResultCallback(new ResultCallback<MessageApi.SendMessageResult>() {
                @Override
                public void onResult(MessageApi.SendMessageResult sendMessageResult) {
                    final com.google.android.gms.common.api.Status status = sendMessageResult.getStatus();
                    Log.i(TAG, "sendMessage onResult() : " + status.toString());
                }
            });
        }

    }

}
