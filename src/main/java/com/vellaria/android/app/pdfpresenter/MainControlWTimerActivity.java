/*
 * Shows a presentation countdown as a twelve-segment CircularTimerView plus a minutes label. It
 * drives the countdown with exact alarms aimed at TimerIntentService; updateClockDial with
 * startTimer true schedules the next alarm five seconds ahead. Timer state sits in static fields:
 * the end time while running, the remaining time while paused, and the configured length. Whether
 * the timer runs is not stored in a field; it is the existence of the alarm's PendingIntent, which
 * registerWithAlarmManager creates, deleteTimer cancels and isSetTimer probes. onCreate must run
 * before the static methods, because it assigns the AlarmManager and view references they use.
 */
package com.vellaria.android.app.pdfpresenter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 発表時間のカウントダウンタイマーを表示し、制御するActivity
 */
public class MainControlWTimerActivity extends Activity {
  public static final String TAG = "MainControlWTimer";
  // AlarmManagerによるタイマー更新間隔(秒)
  private static final int TIMER_INTERVAL = 5;

  /**
   * Minute thresholds are compared after drawClockDial's minute adjustment: under 1 is red, under
   * 3 is orange, otherwise green.
   */
  private static final int THRESHOLD_COLOR_ORANGE = 3;
  private static final int THRESHOLD_COLOR_RED = 1;
  private static final String APP_COLOR_ORANGE = "#fabe28";
  private static final String APP_COLOR_GREEN = "#88c100";
  private static final String APP_COLOR_RED = "#ff003C";

  /**
   * Twelve segments of TIMER_INTERVAL seconds each make one full dial equal to 60 seconds.
   */
  private static final int TOTAL_STEP_OF_CLOCK_DIAL = 12;

  private static AlarmManager mAlarm;

  // arrange static variable to handle application state from IntentService
  private static CircularTimerView mClockDial;
  private static ImageView mPauseResumeImage;
  private static ImageView mResetTimerImage;
  private static ImageView mNextBtnImage;
  private static TextView mCountDownTextView;

  /**
   * Wall-clock time in ms at which the countdown reaches zero; read only while the alarm is set.
   */
  private static long mPresentationEndTime = 0;
  /**
   * Remaining ms saved on pause or reset, and reported while no alarm is set.
   */
  private static long mStoredLeftTime = 0;

  /**
   * Configured length in seconds; 0 hides the dial and leaves only the next-page button.
   */
  private static int mTimerSec = 0;
  private static Boolean mIsScreenAlwaysOn = false;


  /**
   * Sends the forward-key action to PDFControllerService; attached to the next-page image and the
   * minutes label.
   */
  private View.OnClickListener mClockDialClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      Intent keyForwardOperation = new Intent(MainControlWTimerActivity.this.getApplicationContext(), PDFControllerService.class);
      keyForwardOperation.setAction("action_forward_key");
      startService(keyForwardOperation);
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_main_control_w_timer);

    mAlarm = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);

    // アプリ起動時のプレゼンテーション終了時刻が未設定の場合、設定値を
    // プレゼンテーション終了時刻に登録
    if (getPresentationEndTime() == 0) {
      // Applies only when no end time is recorded; resetTimerStatus at the end of onCreate sets it
      // again from mTimerSec.
      setPresentationEndTime(System.currentTimeMillis() + (mTimerSec * 1000));
    }

    mPauseResumeImage = (ImageView)findViewById(R.id.pause_resume_timer);
    mResetTimerImage = (ImageView)findViewById(R.id.reset_timer);

    mNextBtnImage = (ImageView)findViewById(R.id.next_page);
    mNextBtnImage.setOnClickListener(mClockDialClickListener);

    mCountDownTextView = (TextView)findViewById(R.id.count_down_minute);
    mCountDownTextView.setOnClickListener(mClockDialClickListener);

    mClockDial = (CircularTimerView)findViewById(R.id.graph);

    mPauseResumeImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onClickPauseResumeButton(v);
      }
    });

    mResetTimerImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onClickResetButton(v);
      }
    });

    // Each launch starts paused at the full configured length.
    resetTimerStatus(this);
  }

  @Override
  public void onResume() {
    super.onResume();

    // Applied on every resume, so a value set through setScreenAlwaysOn takes effect when the
    // screen returns.
    if (mIsScreenAlwaysOn) {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    } else {
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    if (mTimerSec == 0) {
      mNextBtnImage.setVisibility(View.VISIBLE);

      mResetTimerImage.setVisibility(View.INVISIBLE);
      mCountDownTextView.setVisibility(View.INVISIBLE);
      mClockDial.setVisibility(View.INVISIBLE);
    } else {
      mNextBtnImage.setVisibility(View.INVISIBLE);

      mResetTimerImage.setVisibility(View.VISIBLE);
      mCountDownTextView.setVisibility(View.VISIBLE);
      mClockDial.setVisibility(View.VISIBLE);
    }

    // アプリ起動後に、応答遅延なく状態表示
    Context context = getApplicationContext();
    // Draws the current state at once instead of waiting up to five seconds for the next alarm.
    updateClockDial(context, false);
    updatePauseResumeButtonLabel(context);
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  /**
   * 円形タイマーを更新するメソッド
   */
  public static void drawClockDial(Context context, int leftMin, int leftSec) {
    int fixedOrgLeftMin = leftMin;
    mClockDial.clearData();

    // Rounds seconds up to whole 5-second slots; e.g. 2:37 gives (37+4)/5 = 8 colored segments.
    // The modulo turns a full 12 (0:56-0:59) into 0, which the next step handles.
    int numOfColorSlot = ((leftSec + TIMER_INTERVAL - 1) / TIMER_INTERVAL) % TOTAL_STEP_OF_CLOCK_DIAL;
    // Zero slots with time left means a full dial. At 0:58 all 12 segments show, and an exact
    // minute such as 3:00 also shows 12 with the minute dropped to 2. The label therefore counts
    // only minutes beyond the current dial, and orange begins at 3:00.
    if ((numOfColorSlot == 0) && ((leftMin != 0) || (leftSec != 0))) {
      numOfColorSlot = TOTAL_STEP_OF_CLOCK_DIAL;
      if ((leftMin > 0) && (leftSec == 0)) {
        leftMin--;
      }
    }
    String colorRGB = APP_COLOR_GREEN;
    if (leftMin < THRESHOLD_COLOR_RED) {
      colorRGB = APP_COLOR_RED;
    } else if (leftMin < THRESHOLD_COLOR_ORANGE) {
      colorRGB = APP_COLOR_ORANGE;
    }

    // フィニッシュ3分前～発表終了までのバイブレーション処理
    if (leftMin == THRESHOLD_COLOR_ORANGE - 1 && leftSec > 60 - TIMER_INTERVAL) {
      // 3分前(範囲は2:56-2:59)
      Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
      long[] patterns = {0, 150, 100, 150, 100};
      vibrator.vibrate(patterns, -1);
    }

    if (leftMin == 0 && leftSec > 60 - TIMER_INTERVAL) {
      // 終り間際(範囲は0:56-0:59)
      Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
      long[] patterns = {0, 150, 100, 150, 100, 150, 100, 150, 100};
      vibrator.vibrate(patterns, -1);
    }

    // leftSec > 1 excludes 0:00 and 0:01.
    if (leftMin == 0 && leftSec <= TIMER_INTERVAL && leftSec > 1) {
      // 終了(範囲は0:02-0:05)
      Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
      long[] patterns = {0, 1500};
      vibrator.vibrate(patterns, -1);
    }

    // Always adds twelve equal weights, giving 30-degree segments; the first numOfColorSlot,
    // clockwise from the top, are colored and the rest black.
    for (int i = 0; i < TOTAL_STEP_OF_CLOCK_DIAL; i++) {
      if (i < numOfColorSlot) {
        mClockDial.addData(1, Color.parseColor(colorRGB));
      } else {
        mClockDial.addData(1, Color.BLACK);
      }
    }

    // 呼び出し元のスレッドに関わらず、表示の更新はメインスレッドで行う
    final int fixedLeftMin = leftMin;
    final int fixedLeftSec = leftSec;
    final String fixedColorRGB = colorRGB;
    Handler handler = new Handler(context.getMainLooper());
    handler.post(new Runnable() {
      @Override
      public void run() {
        mCountDownTextView.setTextColor(Color.parseColor(fixedColorRGB));
        mCountDownTextView.setText(Integer.toString(fixedLeftMin));

        mClockDial.invalidate();

        if ((fixedOrgLeftMin == 0) && (fixedLeftSec == 0)) {
          mPauseResumeImage.setVisibility(View.INVISIBLE);
        } else {
          mPauseResumeImage.setVisibility(View.VISIBLE);
        }
      }
    });
  }

  /**
   * カウントダウンタイマー更新処理
   */
  public static void updateClockDial(Context context, boolean startTimer) {
    // Example: 157000 ms left gives leftMin 2 and leftSec 37. Any non-positive value, including an
    // overrun past the end time, falls to the zero branch.
    long leftTime = getLeftTime(context);

    if (leftTime > 0) {
      int leftMin = (int) (leftTime / 1000 / 60);
      int leftSec = (int) ((leftTime / 1000) % 60);

      drawClockDial(context, leftMin, leftSec);

      // 次のタイミングでの処理を登録
      if (startTimer) {
        registerWithAlarmManager(context, TIMER_INTERVAL * 1000);
      }
    } else {
      // At zero the dial is drawn all black with a red label, the stored time is cleared and the
      // alarm is deleted, so isSetTimer turns false.
      drawClockDial(context, 0, 0);

      setStoredLeftTime(0);
      deleteTimer(context);
    }
  }

  private static void registerWithAlarmManager(Context context, long delay) {
    // The same action, component and request code 0 are used in isSetTimer and deleteTimer, so all
    // three refer to one PendingIntent. FLAG_UPDATE_CURRENT reuses it, so registering again
    // replaces the pending alarm.
    Intent intent = new Intent(TimerIntentService.UPDATE_LEFT_TIME, null, context, TimerIntentService.class);
    PendingIntent pending = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

    final long nextAlert = System.currentTimeMillis() + delay;
    // From KitKat, set() is inexact and may be batched; setExact keeps the ticks on time.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      setAlarm(mAlarm, AlarmManager.RTC_WAKEUP, nextAlert, pending);
    } else {
      mAlarm.set(AlarmManager.RTC_WAKEUP, nextAlert, pending);
    }
  }

  /**
   * Kept in its own method with TargetApi so the KitKat-only call is isolated from older API
   * levels.
   */
  @TargetApi(Build.VERSION_CODES.KITKAT)
  public static void setAlarm(AlarmManager am, int type, long triggerAtMillis, PendingIntent operation) {
    am.setExact(type, triggerAtMillis, operation);
  }

  /**
   * カウントダウンタイマーを一時停止、タイマー動作させ、トグル動作させる
   */
  public static void toggleTimerStatus(Context context) {
    // Pausing saves what is left. Resuming sets the end time that far ahead and delays the first
    // alarm by stored % 5000 ms, so ticks land on whole 5-second remainders: 157300 ms gives a
    // first tick after 2300 ms, at 155000 ms left. A remainder of 0 fires at once.
    if (isSetTimer(context)) {
      // 現在カウントダウン中であれば、残り時間を保存してタイマーを削除
      setStoredLeftTime(getPresentationEndTime() - System.currentTimeMillis());
      // Removing the alarm is what marks the timer paused, since isSetTimer looks for its
      // PendingIntent.
      deleteTimer(context);
    } else {
      // タイマーが未設定だった場合、プレゼンテーション終了時刻を設定し、
      // 残り時間を更新
      setPresentationEndTime(getStoredLeftTime() + System.currentTimeMillis());

      // 残り時間のTIMER_INTERVALでの余りの後に最初の更新を行う
      registerWithAlarmManager(context, getStoredLeftTime() % (TIMER_INTERVAL * 1000));
    }
  }

  /**
   * タイマー設定をリセットするメソッド
   */
  public static void resetTimerStatus(Context context) {
    // 時間設定を再表示
    setStoredLeftTime(mTimerSec * 1000);

    // Does not touch the alarm; onClickResetButton pauses a running timer before calling this.
    setPresentationEndTime(getStoredLeftTime() + System.currentTimeMillis());

    mPauseResumeImage.setImageResource(R.drawable.ic_av_play_over_video);
    mPauseResumeImage.setVisibility(View.VISIBLE);

    updateClockDial(context, false);
  }

  public static void deleteTimer(Context context) {
    Intent intent = new Intent(TimerIntentService.UPDATE_LEFT_TIME, null, context, TimerIntentService.class);
    // FLAG_CANCEL_CURRENT replaces any existing PendingIntent with an equal new one. AlarmManager
    // matches alarms by intent equality, so the alarm is still removed, and cancelling the new
    // PendingIntent leaves none for isSetTimer to find.
    PendingIntent pending = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    mAlarm.cancel(pending);
    pending.cancel();
  }

  /**
   * タイマー設定されているかどうかを返すメソッド
   * @return Boolean
   */
  public static boolean isSetTimer(Context context) {
    Intent intent = new Intent(TimerIntentService.UPDATE_LEFT_TIME, null, context, TimerIntentService.class);
    // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so non-null means an
    // alarm was registered and not yet deleted.
    PendingIntent pending = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_NO_CREATE);
    return pending != null;
  }

  /**
   * pause/resume ボタンの表記を切り替えるメソッド
   */
  public static void updatePauseResumeButtonLabel(Context context) {
    // Hidden when no length is configured; otherwise the button shows pause while running and play
    // while paused.
    if (mTimerSec == 0) {
      mPauseResumeImage.setVisibility(View.INVISIBLE);
    } else {
      mPauseResumeImage.setVisibility(View.VISIBLE);
    }

    if (isSetTimer(context)) {
      mPauseResumeImage.setImageResource(R.drawable.ic_av_pause_over_video);
    } else {
      mPauseResumeImage.setImageResource(R.drawable.ic_av_play_over_video);
    }
  }

  public void onClickPauseResumeButton(View view) {
    Context context = getApplicationContext();

    toggleTimerStatus(context);
    updatePauseResumeButtonLabel(context);
  }

  public void onClickResetButton(View view) {
    Context context = getApplicationContext();

    // A running timer is paused first, so its alarm is gone before the time is reset.
    if (isSetTimer(context)) {
      toggleTimerStatus(context);
    }

    resetTimerStatus(context);
  }

  /**
   * 現在の残り時間(ミリ秒)を返すメソッド
   */
  private static long getLeftTime(Context context) {
    // While running, the value is measured from the end time and can go negative once the end has
    // passed.
    if (isSetTimer(context)) {
      // timer is set
      return getPresentationEndTime() - System.currentTimeMillis();
    } else {
      // timer is not set
      return getStoredLeftTime();
    }
  }

  public static void setPresentationEndTime(long presentationEndTime) {
    mPresentationEndTime = presentationEndTime;
  }
  public static long getPresentationEndTime() {
    return mPresentationEndTime;
  }

  public static void setStoredLeftTime(long storedLeft) {
    mStoredLeftTime = storedLeft;
  }
  public static long getStoredLeftTime() {
    return mStoredLeftTime;
  }

  public static void setTimerSec(int timerSec) {
    mTimerSec = timerSec;
  }

  public static void setScreenAlwaysOn(Boolean isAlwaysOn) {
    mIsScreenAlwaysOn = isAlwaysOn;
  }
}
