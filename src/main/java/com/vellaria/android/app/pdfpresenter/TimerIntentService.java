/*
 * Carries out timer commands sent as intents on the IntentService worker thread, passing each
 * known action to a static method of MainControlWTimerActivity. A null intent or an unknown action
 * does nothing.
 */
package com.vellaria.android.app.pdfpresenter;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class TimerIntentService extends IntentService {
	private static final String TAG = "TimerIntentService";
	/**
	 * Action strings that callers set on the intent; onHandleIntent matches them exactly.
	 */
	public static final String UPDATE_LEFT_TIME = "com.vellaria.android.app.pdfpresenter.action.update_timer";
	public static final String TIMER_PAUSE_RESUME = "com.vellaria.android.app.pdfpresenter.action.pause_resume_timer";
	public static final String TIMER_RESET = "com.vellaria.android.app.pdfpresenter.action.reset_timer";

	public TimerIntentService() {
		super("TimerIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.i(TAG, "onHandleIntent");
		if (intent != null) {
			final String action = intent.getAction();
			if (UPDATE_LEFT_TIME.equals(action)) {
				MainControlWTimerActivity.updateClockDial(
						getApplicationContext(), true);
			} else if (TIMER_PAUSE_RESUME.equals(action)) {
				MainControlWTimerActivity
						.toggleTimerStatus(getApplicationContext());
			} else if (TIMER_RESET.equals(action)) {
				MainControlWTimerActivity
						.resetTimerStatus(getApplicationContext());
			}

		}
	}

}
