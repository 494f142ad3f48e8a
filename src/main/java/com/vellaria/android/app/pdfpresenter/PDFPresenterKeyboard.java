/*
 * Acts as an input method whose own keyboard only offers a switch to another input method, and
 * which, while the service exists, turns broadcast command strings into key events for the focused
 * editor or into activity launches. onCreate builds the receiver through prepareReceiverFunc and
 * registers it, and onDestroy unregisters it, so those two calls must stay paired. Each
 * broadcast's key_string extra is handled on the main thread through mHandler. The text before the
 * first "+" picks the action, and the later "+"-separated words set modifier flags. Key actions go
 * through inputKeyCode, which needs a bound input connection; other commands start activities with
 * FLAG_ACTIVITY_NEW_TASK because they are started from a service.
 */
package com.vellaria.android.app.pdfpresenter;

import android.app.ActivityManager;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;

public class PDFPresenterKeyboard extends InputMethodService implements
		KeyboardView.OnKeyboardActionListener {
	/**
	 * Created with no looper argument, so it posts to the thread that constructs the service;
	 * command handling is moved from onReceive onto that thread.
	 */
	private final Handler mHandler = new Handler();
	private KeyboardView mInputView;
	private Keyboard mKeyboard;
	private BroadcastReceiver mReceiver;

	private static final String TAG = "PDFPresenterKeyboard";
	public static final String ACTION_KEY_OPERATION_FILTER = "com.vellaria.android.app.pdfpresenter.ACTION_KEY_OPERATIONS";
	// Signature permission: only this app's own key broadcasts reach the receiver.
	public static final String KEY_OPERATION_PERMISSION = "com.vellaria.android.app.pdfpresenter.permission.KEY_OPERATION";
	/**
	 * Name of the intent extra holding the command text, for example "key:tab+shift".
	 */
	public final String KEY_STRING = "key_string";

	@Override
	public void onCreate() {
		super.onCreate();
		prepareReceiverFunc();
		IntentFilter filter = new IntentFilter(ACTION_KEY_OPERATION_FILTER);
		Log.i(TAG, "register Broadcast receiver @onCreate()");
		// mReceiver must already be built by prepareReceiverFunc, or registration gets a null
		// receiver.
		registerReceiver(mReceiver, filter, KEY_OPERATION_PERMISSION, null);
	}

	@Override
	public void onDestroy(){
        Log.i(TAG, "unregisterReceiver @onDestroy()");
	    // Undoes the registration made in onCreate before the base class tears the service down.
	    unregisterReceiver(mReceiver);
	    super.onDestroy();
	}
	
	@Override
	public void onInitializeInterface() {
		// The layout is loaded once here; onCreateInputView only attaches this instance to each
		// new view.
		mKeyboard = new Keyboard(this, R.xml.keyboard);
	}

	@Override
	public View onCreateInputView() {
		mInputView = (KeyboardView) getLayoutInflater().inflate(
				R.layout.keyboard_view, null);
		// Routes key taps from the view to onKey and the other listener methods of this class.
		mInputView.setOnKeyboardActionListener(this);
		mInputView.setKeyboard(mKeyboard);
		return mInputView;
	}

	@Override
	public void swipeDown() {
	}

	@Override
	public void swipeLeft() {
	}

	@Override
	public void swipeRight() {
	}

	@Override
	public void swipeUp() {
	}

	@Override
	public void onKey(int primaryCode, int[] keyCodes) {
		// Only primary code 1 is acted on: it hides this keyboard and opens the system input
		// method picker. All other codes are ignored.
		switch(primaryCode) {
		case 1:
			Log.d(TAG, "onKey() change Keyboard is tapped");
			// The keyboard is hidden and its view closed before the picker is shown, so the picker
			// does not appear over this keyboard.
			this.requestHideSelf(0);
			mInputView.closing();
			final InputMethodManager imm =
			        (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
			imm.showInputMethodPicker();
			break;
		}
	}

	@Override
	public void onPress(int primaryCode) {
	}

	@Override
	public void onRelease(int primaryCode) {
	}

	@Override
	public void onText(CharSequence text) {
	}

	public void prepareReceiverFunc() {
		// Only builds the receiver; onCreate registers it, so a receiver made here does nothing
		// until then.
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				final String action = intent.getAction();
				String message;
				if (action.equals(ACTION_KEY_OPERATION_FILTER)) {
					message = intent.getStringExtra(KEY_STRING);
					// The work is posted rather than done in onReceive so that window, view and
					// input connection calls run on the handler's thread.
					PDFPresenterKeyboard.this.mHandler.post(new Runnable() {
						@Override
						public void run() {
							View root = getWindow().getWindow().getDecorView()
									.findViewById(android.R.id.content);
							ArrayList<View> focusables = new ArrayList<View>();
							root.addFocusables(focusables, View.FOCUS_FORWARD,
									0);
							int metaState = 0;
							// Worked case: "key:tab+shift+ctrl" splits into 3 parts, the loop
							// reads parts 1 and 2, and metaState becomes META_SHIFT_ON |
							// META_CTRL_ON. Unknown words are ignored, and a message without "+"
							// leaves metaState at 0.
							int numOfMetaState = message.split("\\+").length;
							
							if (numOfMetaState > 1) {
								for (int i = 1; i < numOfMetaState; i++) {
									if (message.split("\\+")[i].equals("alt")) {
										metaState |= KeyEvent.META_ALT_ON;
									}
									if (message.split("\\+")[i].equals("ctrl")) {
										metaState |= KeyEvent.META_CTRL_ON;
									}
									if (message.split("\\+")[i].equals("func")) {
										metaState |= KeyEvent.META_FUNCTION_ON;
									}
									if (message.split("\\+")[i].equals("shift")) {
										metaState |= KeyEvent.META_SHIFT_ON;
									}
								}
								
							}
							//default return value=true
							boolean res = true;
							
							// Part 0 is the command itself, for example "key:tab" from
							// "key:tab+shift".
							String keyMsg = message.split("\\+")[0];
							
							// The first matching branch wins. A command that matches no branch
							// sends nothing and leaves res true.
							if(keyMsg.equals("key:0")){
								res = inputKeyCode(KeyEvent.KEYCODE_0, metaState); 
							}else if(keyMsg.equals("key:app")){
								res = inputKeyCode(KeyEvent.KEYCODE_APP_SWITCH, metaState); 
							}else if(keyMsg.equals("key:b")){
								res = inputKeyCode(KeyEvent.KEYCODE_B, metaState); 
							}else if(keyMsg.equals("key:back")){
								res = inputKeyCode(KeyEvent.KEYCODE_BACK, metaState); 
							}else if(keyMsg.equals("key:d")){
								res = inputKeyCode(KeyEvent.KEYCODE_D, metaState); 
							}else if(keyMsg.equals("key:del")){
								res = inputKeyCode(KeyEvent.KEYCODE_DEL, metaState); 
							}else if(keyMsg.equals("key:center")){
								res = inputKeyCode(KeyEvent.KEYCODE_DPAD_CENTER, metaState); 
							}else if(keyMsg.equals("key:down")){
								res = (inputKeyCode(KeyEvent.KEYCODE_DPAD_DOWN, metaState)); 
							}else if(keyMsg.equals("key:enter")){
								res = inputKeyCode(KeyEvent.KEYCODE_ENTER, metaState); 
							}else if(keyMsg.equals("key:l")){
								res = inputKeyCode(KeyEvent.KEYCODE_L, metaState); 
							}else if(keyMsg.equals("key:left")){
								res = (inputKeyCode(KeyEvent.KEYCODE_DPAD_LEFT, metaState)); 
							}else if(keyMsg.equals("key:n")){
								res = inputKeyCode(KeyEvent.KEYCODE_N, metaState); 
							}else if(keyMsg.equals("key:page_down")){
								res = inputKeyCode(KeyEvent.KEYCODE_PAGE_DOWN, metaState); 
							}else if(keyMsg.equals("key:page_up")){
								res = inputKeyCode(KeyEvent.KEYCODE_PAGE_UP, metaState); 
							}else if(keyMsg.equals("key:r")){
								res = inputKeyCode(KeyEvent.KEYCODE_R, metaState); 
							}else if(keyMsg.equals("key:right")){
								res = (inputKeyCode(KeyEvent.KEYCODE_DPAD_RIGHT, metaState)); 
							}else if(keyMsg.equals("key:tab")){
								res = inputKeyCode(KeyEvent.KEYCODE_TAB, metaState); 
							}else if(keyMsg.equals("key:up")){
								res = (inputKeyCode(KeyEvent.KEYCODE_DPAD_UP, metaState)); 
							}else if(keyMsg.equals("key:w")){
								res = inputKeyCode(KeyEvent.KEYCODE_W, metaState); 
							}
							
							else if(keyMsg.equals("key:esc")){
								// Brings back the activity on top of the front task by starting it
								// again by package and class name; res stays true for this
								// command.
								ActivityManager activityManager = (ActivityManager)getSystemService( ACTIVITY_SERVICE );
								String className = activityManager.getRunningTasks(1).get(0).topActivity.getClassName();
								String packageContextName = activityManager.getRunningTasks(1).get(0).topActivity.getPackageName();
								
								Log.i(TAG, "Esc key then top package:" + packageContextName);
								
								Intent orgActivity = new Intent().setClassName(packageContextName, className);
								orgActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								PDFPresenterKeyboard.this.startActivity(orgActivity);
				    		}
							
							else if(keyMsg.equals("key:f")){
								res = (inputKeyCode(KeyEvent.KEYCODE_F, metaState)); 
							}
							
							else if(keyMsg.equals("key:media_fast_forward")){
								res = inputKeyCode(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, metaState); 
							}else if(keyMsg.equals("key:media_next")){
								res = (inputKeyCode(KeyEvent.KEYCODE_MEDIA_NEXT, metaState)); 
							}else if(keyMsg.equals("key:media_pause")){
								res = inputKeyCode(KeyEvent.KEYCODE_MEDIA_PAUSE, metaState); 
							}else if(keyMsg.equals("key:media_play")){
								res = (inputKeyCode(KeyEvent.KEYCODE_MEDIA_PLAY, metaState)); 
							}else if(keyMsg.equals("key:media_play_pause")){
								res = inputKeyCode(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, metaState); 
							}else if(keyMsg.equals("key:media_previous")){
								res = (inputKeyCode(KeyEvent.KEYCODE_MEDIA_PREVIOUS, metaState)); 
							}else if(keyMsg.equals("key:media_rewind")){
								res = inputKeyCode(KeyEvent.KEYCODE_MEDIA_REWIND, metaState); 
							}else if(keyMsg.equals("key:media_stop")){
								res = (inputKeyCode(KeyEvent.KEYCODE_MEDIA_STOP, metaState)); 
							}

							else if(keyMsg.equals("key:menu")){
								res = inputKeyCode(KeyEvent.KEYCODE_MENU, metaState); 
							}else if(keyMsg.equals("key:page_down")){
								res = inputKeyCode(KeyEvent.KEYCODE_PAGE_DOWN, metaState); 
							}else if(keyMsg.equals("key:n")){
								res = (inputKeyCode(KeyEvent.KEYCODE_N, metaState)); 
							}else if(keyMsg.equals("key:page_up")){
								res = inputKeyCode(KeyEvent.KEYCODE_PAGE_UP, metaState); 
							}else if(keyMsg.equals("key:search")){
								res = (inputKeyCode(KeyEvent.KEYCODE_SEARCH, metaState)); 
							}else if(keyMsg.equals("key:setting")){
								res = inputKeyCode(KeyEvent.KEYCODE_SETTINGS, metaState); 
							}else if(keyMsg.equals("key:v_down")){
								res = (inputKeyCode(KeyEvent.KEYCODE_VOLUME_DOWN, metaState)); 
							}else if(keyMsg.equals("key:v_mute")){
								res = inputKeyCode(KeyEvent.KEYCODE_VOLUME_MUTE, metaState); 
							}else if(keyMsg.equals("key:v_up")){
								res = (inputKeyCode(KeyEvent.KEYCODE_VOLUME_UP, metaState)); 
							}else if(keyMsg.equals("key:w")){
								res = inputKeyCode(KeyEvent.KEYCODE_W, metaState); 
								
							}else if(keyMsg.equals("key:home")){
				    	    	// Opens the home screen through the standard MAIN/HOME intent
				    	    	// instead of sending a key event.
				    	    	Intent intent1 = new Intent(Intent.ACTION_MAIN);
					            intent1.addCategory(Intent.CATEGORY_HOME);
					            intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					            PDFPresenterKeyboard.this.startActivity(intent1);
				    	    } else if(message.startsWith("key:url_transfer:")){
				    	    	String com_header = "key:url_transfer:";
				    			if(message.split(com_header).length > 1){
					        	    Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse(message.split(com_header)[1]));
					                intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									PDFPresenterKeyboard.this.startActivity(intent1);
				    			}
				    		}
				    		else if(message.startsWith("key:youtube_query:")){
				    			String com_header = "key:youtube_query:";
				    			if(message.split(com_header).length > 1){
					        	    // A search intent restricted to the YouTube package, with the
					        	    // payload passed as the SearchManager query.
					        	    Intent intent1 = new Intent(Intent.ACTION_SEARCH);
					        	    intent1.setPackage("com.google.android.youtube");
					        	    intent1.putExtra(SearchManager.QUERY, message.split(com_header)[1]);
					                intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									PDFPresenterKeyboard.this.startActivity(intent1);
				    			}
				    		}
				    		else if(message.startsWith("launch:")){
				    			String com_header = "launch:";
				    			if(message.split(com_header).length > 1){
									Log.i(TAG, com_header + " + " + message.split(com_header)[1]);
									PackageManager pm = getPackageManager();
									// The text after "launch:" is taken as a package name and
									// resolved to its launcher intent.
									Intent intent1 = pm.getLaunchIntentForPackage(message.split(com_header)[1]);
									// null when the package is not installed or has no launcher activity
									if (intent1 != null) {
						                intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										PDFPresenterKeyboard.this.startActivity(intent1);
									}
				    			}
				    		}
				    		
							// res reflects only the key command that ran, if any; it stays true
							// for the launch-style commands.
							Log.i(TAG, "Done " + message + ", result:" + res);
								
				        }
					});
				}
			}
		};
	}
	/**
	 * Sends a down event and then an up event with the same timestamp, repeat count, device id,
	 * scan code and flags all 0, and metaState on both. The up event is sent only if the down
	 * event was accepted. It returns false when no editor connection is bound or either send
	 * fails.
	 */
	public boolean inputKeyCode(int keyCode, int metaState) {
		InputConnection ic = getCurrentInputConnection();
		long eventTime = SystemClock.uptimeMillis();
		
		if (ic != null && ic.sendKeyEvent(
				new KeyEvent(eventTime, eventTime,
						KeyEvent.ACTION_DOWN, keyCode, 0, metaState, 0, 0,
						0))) {
			return ic.sendKeyEvent(new KeyEvent(eventTime,
					eventTime, KeyEvent.ACTION_UP, keyCode, 0, metaState, 0, 0, 0));
		}
		return false;
	}
}
