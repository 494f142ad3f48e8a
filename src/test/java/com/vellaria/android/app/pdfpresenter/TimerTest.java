/*
 * Robolectric tests of the watch side: receiving the phone's settings, the timer screens and the
 * page buttons. showTimerScreen hands the settings over by starting PDFStatusService and running
 * it, and only then builds MainControlWTimerActivity, so the screen reads settings that are
 * already stored. The timer's ticks are alarms in the shadow AlarmManager. fireAlarmAfter moves
 * the clock forward and sends the next alarm's PendingIntent itself. Vibration patterns are read
 * from the shadow Vibrator, and commands meant for the phone are taken as intents started for
 * PDFControllerService.
 */
package com.vellaria.android.app.pdfpresenter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;

/** W3, W4, W5 and W6: the settings from the phone, the timer screens and the page control. */
@RunWith(RobolectricTestRunner.class)
public class TimerTest {

    private final Application mApp = Host.app();

    @Before
    public void setUp() {
        // A clock of today's size, as the watch has
        SystemClock.setCurrentTimeMillis(1800000000000L);
    }

    /**
     * Shadow of the alarm manager; the tests read the next scheduled alarm from it to see whether
     * the timer is running and when it ticks next.
     */
    private final ShadowAlarmManager mAlarms =
            shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));

    /** The phone's settings arrive through the Data Layer, then the card shows the timer screen. */
    private MainControlWTimerActivity showTimerScreen(int timerSec, boolean screenOn) {
        mApp.startService(new Intent(mApp, PDFStatusService.class)
                .setAction(PDFStatusService.ACTION_CHANGE_SETTING_PARAMS)
                .putExtra(PDFStatusService.TIMER_SETTING_VALUE, timerSec)
                .putExtra(PDFStatusService.KEEP_SCREEN_SETTING_ALWAYS_ON, screenOn)
                .putExtra(PDFStatusService.SETTING_PARAM_REQUEST_ID, 7));
        // Runs the settings intent before the activity exists; the second run handles whatever the
        // activity started while being set up.
        Host.runStartedServices();
        MainControlWTimerActivity activity = Robolectric.buildActivity(MainControlWTimerActivity.class).setup().get();
        Host.runStartedServices();
        return activity;
    }

    private static int imageOf(View view) {
        // Gives the resource id that the drawable was created from, so that icons can be compared
        // with R.drawable values.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    /** Lets time pass and fires the timer's alarm, as the device would. */
    private void fireAlarmAfter(int seconds) throws Exception {
        // The clock must move before the alarm is sent, so that the timer sees the elapsed time;
        // the run afterwards handles what the alarm started.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
        mAlarms.peekNextScheduledAlarm().operation.send();
        Host.runStartedServices();
    }

    private static List<Intent> sentToPhone() {
        return Host.takeStarted(PDFControllerService.class);
    }

    @Test
    public void timerScreenCountsDownPausesAndResets() throws Exception {
        MainControlWTimerActivity activity = showTimerScreen(180, true);
        TextView minutes = (TextView) activity.findViewById(R.id.count_down_minute);
        View pauseResume = activity.findViewById(R.id.pause_resume_timer);

        // 3:00 shows "2" on a full dial, orange from three minutes left
        assertEquals("2", minutes.getText().toString());
        assertEquals(Color.parseColor("#fabe28"), minutes.getCurrentTextColor());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.next_page).getVisibility());
        // Screen-on was sent as true, so the window carries the keep-screen-on flag.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // The play icon shows while the timer is stopped; after a click it shows pause.
        assertEquals(R.drawable.ic_av_play_over_video, imageOf(pauseResume));

        pauseResume.performClick();
        assertEquals(R.drawable.ic_av_pause_over_video, imageOf(pauseResume));
        long firstTick = mAlarms.peekNextScheduledAlarm().triggerAtTime;
        fireAlarmAfter(0);
        // Each tick schedules the next alarm 5000 ms after the previous trigger time.
        assertEquals(firstTick + 5000, mAlarms.peekNextScheduledAlarm().triggerAtTime);

        fireAlarmAfter(2);
        // The pattern alternates a delay with on and off times: no delay, then two 150 ms pulses,
        // each followed by 100 ms off.
        assertArrayEquals(new long[] {0, 150, 100, 150, 100},
                shadowOf((Vibrator) mApp.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());

        // The clock has now moved 2 + 123 = 125 s since the start, so 55 of the 180 s remain. The
        // minute field shows "0" in red.
        fireAlarmAfter(123);
        assertEquals("0", minutes.getText().toString());
        assertEquals(Color.parseColor("#ff003C"), minutes.getCurrentTextColor());

        activity.findViewById(R.id.reset_timer).performClick();
        Host.runStartedServices();
        assertEquals("2", minutes.getText().toString());
        assertEquals(R.drawable.ic_av_play_over_video, imageOf(pauseResume));
        // Reset stops the timer, so no alarm remains scheduled.
        assertNull(mAlarms.peekNextScheduledAlarm());

        // The minute digits also act as a page button and send the forward key to the phone.
        minutes.performClick();
        assertEquals("action_forward_key", sentToPhone().get(0).getAction());
    }

    @Test
    public void withoutTimerOnlyTheNextPageButtonShows() {
        // A timer of 0 hides the countdown, dial and pause button and shows the next-page button;
        // screen-on false leaves the flag off.
        MainControlWTimerActivity activity = showTimerScreen(0, false);

        assertEquals(View.INVISIBLE, activity.findViewById(R.id.count_down_minute).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.graph).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.pause_resume_timer).getVisibility());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        activity.findViewById(R.id.next_page).performClick();
        assertEquals("action_forward_key", sentToPhone().get(0).getAction());
    }

    @Test
    public void timerControlShowsTheClockPausesResumesAndResets() {
        showTimerScreen(180, false);
        ActivityController<TimerControlActivity> controller =
                Robolectric.buildActivity(TimerControlActivity.class).setup();
        TimerControlActivity activity = controller.get();
        TextView clock = (TextView) activity.findViewById(R.id.count_down_digital_clock);
        View pauseResume = activity.findViewById(R.id.timer_pause_resume);
        // The digital clock shows the full 180 s as "03:00" before the timer starts.
        assertEquals("03:00", clock.getText().toString());

        pauseResume.performClick();
        assertEquals(R.drawable.ic_av_pause_over_video, imageOf(pauseResume));
        assertTrue(MainControlWTimerActivity.isSetTimer(mApp));
        pauseResume.performClick();
        assertEquals(R.drawable.ic_av_play_over_video, imageOf(pauseResume));
        // The second click pauses the timer and cancels its alarm.
        assertNull(mAlarms.peekNextScheduledAlarm());

        pauseResume.performClick();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        // Reset restores the full "03:00" even after 30 s have run.
        activity.findViewById(R.id.timer_reset).performClick();
        assertEquals("03:00", clock.getText().toString());
        controller.pause();
    }

    @Test
    public void pageControlButtonsVibrateWithTheirOwnPatterns() {
        PageControlActivity activity = Robolectric.buildActivity(PageControlActivity.class).setup().get();
        Vibrator vibrator = (Vibrator) mApp.getSystemService(Context.VIBRATOR_SERVICE);

        activity.findViewById(R.id.prev_page).performClick();
        // One pulse pair for previous page, four pairs for five pages back, and a single 1500 ms
        // buzz for five pages forward.
        assertArrayEquals(new long[] {0, 150, 100, 150, 100}, shadowOf(vibrator).getPattern());
        activity.findViewById(R.id.prev_5_page).performClick();
        assertArrayEquals(new long[] {0, 150, 100, 150, 100, 150, 100, 150, 100}, shadowOf(vibrator).getPattern());
        activity.findViewById(R.id.next_5_page).performClick();
        assertArrayEquals(new long[] {0, 1500}, shadowOf(vibrator).getPattern());
    }
}
