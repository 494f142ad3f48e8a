/*
 * Shows a countdown of the presentation time left and lets the user pause, resume or reset it,
 * while all timer state lives in static methods of MainControlWTimerActivity. onResume paints the
 * clock once and, if the timer is set, starts a background thread that sends a message every
 * second. The handler then repaints on the UI thread. onPause clears the running flag so that
 * thread ends at its next check.
 */
package com.vellaria.android.app.pdfpresenter;

import java.util.List;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class TimerControlActivity extends Activity {

	private ImageView mPauseResumeImage;
	TextView mTextView;
	/**
	 * Cleared by onPause and by the pause button, and read by the ticking thread, so it is
	 * volatile to make the change visible there.
	 */
	volatile boolean mIsTimerRunning;
	// Only the newest ticking thread goes on; an older one ends at its next check.
	volatile Thread mClockThread;

	// handler for updating text view
	Handler mUpdateClockHandler = new Handler() {
		// The handler is created on the thread that builds the activity, so this runs there and
		// may touch views; the ticking thread only sends empty messages.
		public void handleMessage(Message msg) {
			updateCountDownClock();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_timer_control);
		mPauseResumeImage = (ImageView) findViewById(R.id.timer_pause_resume);
		mTextView = (TextView) findViewById(R.id.count_down_digital_clock);

		mPauseResumeImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onClickPauseResumeButton(v);
			}
		});

		findViewById(R.id.timer_reset).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						onClickResetButton(v);
					}
				});
	}

	@Override
	public void onResume() {
		super.onResume();

		// Paints once even when paused, so a stopped timer still shows its stored remainder.
		updateCountDownClock();

		if (MainControlWTimerActivity.isSetTimer(getApplicationContext())) {
			startUpdateCountDownClock();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		stopUpdateCountDownClock();
	}

	public void startUpdateCountDownClock() {
		Thread background = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Log.e("miyaba", "mIsTimerRunning:" + mIsTimerRunning);
					// Ends when paused, when a newer thread has taken over, or once no time is
					// left; an interrupt during sleep also ends it through the empty catch.
					while (mIsTimerRunning && mClockThread == Thread.currentThread() && getLeftTime() > 0) {
						mUpdateClockHandler
								.sendMessage(mUpdateClockHandler
										.obtainMessage());
						Thread.sleep(1 * 1000);
					}
				} catch (Throwable t) {
				}
			}
		});
		// Flag and owner are set before start so the new thread's first check already passes.
		mIsTimerRunning = true;
		mClockThread = background;
		background.start();
	}

	public void stopUpdateCountDownClock() {
		mIsTimerRunning = false;
	}

	private long getLeftTime() {
		Context context = getApplicationContext();
		long leftTime;
		// While running, the time left comes from the end time and the clock; while paused, from
		// the remainder the controller stored.
		if (MainControlWTimerActivity.isSetTimer(context)) {
			long endTime = MainControlWTimerActivity
					.getPresentationEndTime();
			leftTime = endTime - System.currentTimeMillis();
		} else {
			leftTime = MainControlWTimerActivity.getStoredLeftTime();
		}
		return leftTime;
	}

	public String getCurrentTopActivityName() {
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<RunningTaskInfo> tasks = am.getRunningTasks(1);
		// Takes the single task asked for and returns its top activity in short form.
		RunningTaskInfo info = tasks.get(0);
		return info.topActivity.toShortString();
	}

	public void onClickPauseResumeButton(View view) {
		Context context = getApplicationContext();
		// The branch uses the state before toggling: a running timer is paused by clearing the
		// flag, otherwise a new ticking thread starts. The toggle then flips the stored state, and
		// the icon follows the new state.
		if (MainControlWTimerActivity.isSetTimer(context)) {
			Toast.makeText(context, "Pause", Toast.LENGTH_SHORT).show();
			mIsTimerRunning = false;
		} else {
			Toast.makeText(context, "Resume", Toast.LENGTH_SHORT).show();
			startUpdateCountDownClock();
		}
		MainControlWTimerActivity.toggleTimerStatus(context);
		if (MainControlWTimerActivity.isSetTimer(context)) {
			mPauseResumeImage.setImageResource(R.drawable.ic_av_pause_over_video);
		} else {
			mPauseResumeImage.setImageResource(R.drawable.ic_av_play_over_video);
		}
	}

	public void onClickResetButton(View view) {
		Context context = getApplicationContext();
		Toast.makeText(context, "Reset", Toast.LENGTH_SHORT).show();
		MainControlWTimerActivity.resetTimerStatus(context);
		// Repaints at once, since a reset needs no running thread to show.
		updateCountDownClock();
	}

	private void updateCountDownClock() {
		if (MainControlWTimerActivity.isSetTimer(getApplicationContext())) {
			mPauseResumeImage.setImageResource(R.drawable.ic_av_pause_over_video);
		} else {
			mPauseResumeImage.setImageResource(R.drawable.ic_av_play_over_video);
		}
		long leftTime = getLeftTime();

		if (leftTime > 0) {
			// Minutes are not capped at 59: 125500 ms gives 02:05, and 3700000 ms gives 61:40.
			int min = (int) (leftTime / 1000 / 60);
			int sec = (int) (leftTime / 1000 % 60);
			String strRemain = String.format("%02d", min) + ":"
					+ String.format("%02d", sec);
			mTextView.setText(strRemain);
			mPauseResumeImage.setVisibility(View.VISIBLE);
		} else {
			// At zero or below, the pause/resume icon is hidden and the clock shows 00:00.
			mPauseResumeImage.setVisibility(View.INVISIBLE);
			mTextView.setText("00:00");
		}
	}

}
