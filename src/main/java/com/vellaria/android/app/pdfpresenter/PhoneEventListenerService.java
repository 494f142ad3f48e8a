/*
 * Receives settings data and status messages over the Wearable data layer and acts on them
 * locally. Changed data items on the settings path are read and their timer, screen-on and
 * request-id values are passed to static setters on the activity classes. Status messages become a
 * vibrating error notification or clear it, and a launch message starts the controller activity.
 * No state is kept between callbacks beyond the static constants.
 */
package com.vellaria.android.app.pdfpresenter;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.WearableListenerService;

public class PhoneEventListenerService extends WearableListenerService {
	
	private static final String TAG = "PhoneEventService";
	    		
	// Timer setting items
	private static final String PATH_SETTING_PARAMS = "/app_setting_params";
	/**
	 * Messages on this path carry plain text in which a numeric error bitmask follows the prefix
	 * below.
	 */
	private static final String PATH_SETTING_STATUS = "/app_setting_status";
	private static final String TIMER_SETTING_VALUE = "timer_setting_value";
	private static final String KEEP_SCREEN_SETTING_ALWAYS_ON = "keep_screen_setting_on";
    private static final String ERROR_MESSAGE_ON_SETTING = "err_status:";
    /**
     * Error bits can be combined, so 5 means an invalid keyboard plus an invalid file.
     */
    private static final int ERR_INVALID_KEYBOARD = 0x01;
    private static final int ERR_INVALID_APP = 0x02;
    private static final int ERR_INVALID_FILE = 0x04;    
	
	// Command from phone
	private static final String PATH_LAUNCH_COMMAND = "/app_launch_command";

    private static final boolean mDisconnectReportFlag = false;
	public static final int OUT_OF_AREA_NOTIFICATION_ID = 1;
	/**
	 * A fixed ID lets a later status replace or cancel this one card without touching others.
	 */
	private static final int SETTING_NOT_COMPLETED_NOTIFICATION_ID = 2;
		
	public PhoneEventListenerService(){
		
		super();
	}

	@Override
    public void onDataChanged(DataEventBuffer dataEvents) {
    	
        for (DataEvent event : dataEvents) {
            
        	
            DataItem dataItem = event.getDataItem();
            if (PATH_SETTING_PARAMS.equals(dataItem.getUri().getPath())) {

                DataMapItem dataMapItem = DataMapItem.fromDataItem(dataItem);
                DataMap dataMap = dataMapItem.getDataMap();
                // Absent keys fall back to 0 and false, so an item without them still resets the
                // timer and the screen-on setting.
                int timerValue  			= dataMap.getInt(TIMER_SETTING_VALUE, 0);
                boolean activeScreenOnFlag 	= dataMap.getBoolean(KEEP_SCREEN_SETTING_ALWAYS_ON, false);
                int paramRequestId  		= dataMap.getInt(PDFStatusService.SETTING_PARAM_REQUEST_ID, 0);

                Log.i(TAG, "onDataChanged timer:" + timerValue + " isScreenOn:" + activeScreenOnFlag +
                           " requestId:" + paramRequestId);
                
                MainControlWTimerActivity.setTimerSec(timerValue);
                MainControlWTimerActivity.setScreenAlwaysOn(activeScreenOnFlag);
                // A nonzero request ID marks this item as the reply to a sync request rather than
                // an ordinary settings change.
                if ( paramRequestId != 0 ){
                	// if param request id is set, then this notification is for sync command
                	PDFControllerActivity.setSyncDone(true);
                }
            }

        }
    }

    @Override
    public void onPeerConnected(Node peer) {

    }

    @Override
    public void onPeerDisconnected(Node peer) {

    }
    
// Implementation for receiving message from handheld device
    
    @Override
    public void onMessageReceived(MessageEvent messageEvent) {

    	// Paths are compared exactly; messages on any other path are ignored.
    	if (messageEvent.getPath().equals(PATH_SETTING_STATUS)) {
        	// The bytes are decoded with the platform default charset.
        	String settingStatus = new String(messageEvent.getData());
        	// Without the prefix the split yields one element and the message is dropped;
        	// "err_status:5" splits into "" and "5", so 5 is parsed, while non-numeric text after
        	// the prefix makes parseInt throw.
        	if (settingStatus.split(ERROR_MESSAGE_ON_SETTING).length > 1) {
        		
        		int errStatus = Integer.parseInt(settingStatus.split(ERROR_MESSAGE_ON_SETTING)[1]);
        		Log.i(TAG, "Application setting errStatus : " + errStatus);

        		// Zero, and any negative value, clears the card instead of showing it.
        		if ( errStatus > 0 ) {
        			
        			// error notification
    	    		String errorMessage = "";
    	    		// Each set bit adds one line, so a status of 6 yields the app and file
    	    		// messages separated by a newline.
    	    		if ( (errStatus & ERR_INVALID_KEYBOARD) != 0 ) {
    	    			errorMessage += getString(R.string.setting_error_keyboard);
    	    		}
    	    		if ( (errStatus & ERR_INVALID_APP) != 0 ) {
    	    			if ( errorMessage.length() > 0 ) {
    	    				errorMessage += "\n";
    	    			}
    	    			errorMessage += getString(R.string.setting_error_app);
    	    		}
    	    		if ( (errStatus & ERR_INVALID_FILE) != 0 ) {
    	    			if ( errorMessage.length() > 0 ) {
    	    				errorMessage += "\n";
    	    			}
    	    			errorMessage += getString(R.string.setting_error_file);
    	    		}
    	    		
            		// The card vibrates at once for 200 ms, is shown at maximum priority and stays
            		// on this device instead of being bridged to the other one.
            		Notification.Builder notificationBuilder = 
                			new Notification.Builder(this)
                    .setContentTitle(getString(R.string.setting_error_title))
                    .setContentText(errorMessage)
                    .setVibrate(new long[]{0,200})
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setLocalOnly(true)
                    .setPriority(Notification.PRIORITY_MAX);
                	Notification settingErrorCard = notificationBuilder.build();

                	// Notify setting error
                	NotificationManager notificationManager =
                			(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                	// Reusing the ID replaces an existing error card rather than stacking a second
                	// one.
                	notificationManager.notify(SETTING_NOT_COMPLETED_NOTIFICATION_ID, settingErrorCard);    			
        		} else {

     	    		// clear error notification    			
                	NotificationManager notificationManager =
                			(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                	notificationManager.cancel(SETTING_NOT_COMPLETED_NOTIFICATION_ID);
        			
        		}        		
        	}
        } else if (messageEvent.getPath().equals(PATH_LAUNCH_COMMAND)) {

        	Intent intent = new Intent(getApplicationContext(), PDFControllerActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service
            // context, which has no task of its own.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        	
        }

    }
    
}
