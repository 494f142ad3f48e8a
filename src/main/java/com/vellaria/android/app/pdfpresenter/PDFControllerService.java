/*
 * Turns the watch's local intents into messages. The two page-turn actions go out under one path
 * with the action name as the payload, and a settings request goes out with its request id. Any
 * other action reaching this method is ignored.
 */
package com.vellaria.android.app.pdfpresenter;

import android.os.Bundle;

/**
 * Sends the watch's page-turn operations and its settings request to the phone, through the
 * connection that PDFStatusService opens for each intent.
 */
public class PDFControllerService extends PDFStatusService {

    /**
     * These action values are also the payload the phone receives, so their text is part of the
     * message format.
     */
    private static final String ACTION_FORWARD_KEY = "action_forward_key";
    private static final String ACTION_BACKWARD_KEY = "action_backward_key";
    private static final String ACTION_REQUEST_WEAR_PARAMS = "action_request_wear_params";

    private static final String PATH_KEY_OPERATION = "/key_operation";
    private static final String PATH_REQUEST_WEAR_PARAMS = "/request_wear_params";

    @Override
    protected void onHandleOtherAction(String action, Bundle extras) {
        if (ACTION_FORWARD_KEY.equals(action) || ACTION_BACKWARD_KEY.equals(action)) {
            // The phone reads the operation's name as text.
            sendMessage(PATH_KEY_OPERATION, action.getBytes());
        } else if (ACTION_REQUEST_WEAR_PARAMS.equals(action)) {
            int requestId = extras.getInt(SETTING_PARAM_REQUEST_ID);
            sendMessage(PATH_REQUEST_WEAR_PARAMS, PDFActionListenerService.intToByteArray(requestId));
        }
    }
}
