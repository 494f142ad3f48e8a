/*
 * Robolectric tests of the phone's settings screen, from the file it picks to the history it keeps
 * and the settings it sends to the watch. The helper apply builds a fresh SettingActivity and sets
 * each control: an app index on the spinner, a file handed back as the result of the picker
 * intent, a timer in minutes and the screen-on box. It then presses apply. The tests read three
 * outputs: the "phone_setting_info" preferences, the row count of SettingHistoryDBHelper, and the
 * intents started for PDFStatusService, which Host.takeStarted collects in the order they were
 * started.
 */
package com.vellaria.android.app.pdfpresenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/** P1, P2 and P7: the settings screen, its file choice, its history and its sync with the watch. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /**
     * Serves both as the URI handed back by the picker and as the value expected in the
     * preferences and on the file button.
     */
    private static final String FILE = "file:///sdcard/talk.pdf";

    @Before
    public void setUp() {
        // The helper keeps its database in a static field; each test has a new application.
        SettingHistoryDBHelper.mDb = null;
        // Sets the keyboard that raises no setting error, so only tests that change it expect a
        // keyboard flag.
        Host.setDefaultKeyboard(Host.OWN_KEYBOARD);
    }

    /**
     * A null file skips the picker entirely, so no file is chosen. An empty minutes string leaves
     * the timer unset, which the missing-settings test relies on.
     */
    private static SettingActivity apply(int appIndex, String file, String minutes, boolean screenOn) {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ((Spinner) activity.findViewById(R.id.spinner_app)).setSelection(appIndex);
        if (file != null) {
            activity.findViewById(R.id.button_file).performClick();
            // Takes the intent that the file button started, so later checks of started activities
            // do not see it again.
            Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(FileSelectorActivity.class.getName(), pick.getComponent().getClassName());
            assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
            assertEquals("application/pdf", pick.getType());
            // Plays the selector's part: it returns RESULT_OK with the file URI as the data, as a
            // finished picker would.
            shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse(file)));
        }
        ((EditText) activity.findViewById(R.id.edit_timer)).setText(minutes);
        ((CheckBox) activity.findViewById(R.id.check_screen_on)).setChecked(screenOn);
        // Apply is what writes the preferences and history and starts the service intents checked
        // by the tests.
        activity.findViewById(R.id.button_apply).performClick();
        return activity;
    }

    private static SharedPreferences prefs() {
        // The name and mode must match what SettingActivity writes, or every read falls back to
        // its default.
        return Host.app().getSharedPreferences("phone_setting_info", Context.MODE_PRIVATE);
    }

    private static int historyRows() {
        // A query with all null arguments returns the whole table, so the count is the number of
        // stored settings.
        Cursor c = new SettingHistoryDBHelper(Host.app()).query(null, null, null, null, null, null, null);
        int rows = c.getCount();
        c.close();
        return rows;
    }

    /**
     * Each default differs from the expected value: -1 for the ints and the opposite of screenOn
     * for the flag. An extra that was not sent therefore fails the check instead of passing by its
     * default.
     */
    private static void assertSettingsSent(Intent intent, int timerSec, boolean screenOn, int requestId) {
        assertEquals(PDFStatusService.ACTION_CHANGE_SETTING_PARAMS, intent.getAction());
        assertEquals(timerSec, intent.getIntExtra(PDFStatusService.TIMER_SETTING_VALUE, -1));
        assertEquals(screenOn, intent.getBooleanExtra(PDFStatusService.KEEP_SCREEN_SETTING_ALWAYS_ON, !screenOn));
        assertEquals(requestId, intent.getIntExtra(PDFStatusService.SETTING_PARAM_REQUEST_ID, -1));
    }

    @Test
    public void applyingStoresRecordsAndSendsSettingsAndLaunch() {
        // Spinner index 1 is stored as "Adobe Reader"; 5 minutes becomes 5 × 60 = 300 seconds in
        // the settings intent below.
        apply(1, FILE, "5", true);

        assertEquals("Adobe Reader", prefs().getString("targetApplicationPackage", null));
        assertEquals(FILE, prefs().getString("openFile", null));
        assertEquals(0, prefs().getInt("settingErrFlags", -1));
        assertEquals(1, historyRows());

        List<Intent> sent = Host.takeStarted(PDFStatusService.class);
        // The three intents arrive in a fixed order: the error status (0, no errors), then the
        // settings with request id 0, then the launch.
        assertEquals(3, sent.size());
        assertEquals(PDFStatusService.ACTION_SEND_ERR_MSG, sent.get(0).getAction());
        assertEquals(0, sent.get(0).getIntExtra(PDFStatusService.ERROR_MSG_PARAM, -1));
        assertSettingsSent(sent.get(1), 300, true, 0);
        assertEquals(PDFStatusService.ACTION_LAUNCH_WEAR_APP, sent.get(2).getAction());
    }

    @Test
    public void eachMissingSettingSetsItsFlagAndNoLaunchIsSent() {
        // Any keyboard other than Host.OWN_KEYBOARD counts as a setting error.
        Host.setDefaultKeyboard("com.android.inputmethod.latin/.LatinIME");

        // App index 0, no file and an empty timer leave three settings missing, alongside the
        // foreign keyboard.
        apply(0, null, "", false);

        // The three flags sum to 7, and the same 7 is sent to the watch as the error status.
        assertEquals(0x01 | 0x02 | 0x04, prefs().getInt("settingErrFlags", -1));
        List<Intent> sent = Host.takeStarted(PDFStatusService.class);
        // With errors present only two intents go out; the launch intent is withheld, and the
        // empty timer is sent as 0 seconds.
        assertEquals(2, sent.size());
        assertEquals(7, sent.get(0).getIntExtra(PDFStatusService.ERROR_MSG_PARAM, -1));
        assertSettingsSent(sent.get(1), 0, false, 0);
    }

    @Test
    public void historyKeepsOneRowAFileAndTheScreenShowsTheLatest() {
        apply(1, FILE, "5", true);
        apply(1, "file:///sdcard/other.pdf", "20", true);
        apply(2, FILE, "10", false);
        // Three applies name only two distinct files, so the second apply of FILE updates its row
        // instead of adding one.
        assertEquals(2, historyRows());

        // A new screen fills itself from the stored values, and it shows the last apply: index 2,
        // FILE, "10" and screen-on cleared.
        SettingActivity reopened = Robolectric.buildActivity(SettingActivity.class).setup().get();

        assertEquals(2, ((Spinner) reopened.findViewById(R.id.spinner_app)).getSelectedItemPosition());
        assertEquals(FILE, ((Button) reopened.findViewById(R.id.button_file)).getText().toString());
        assertEquals("10", ((EditText) reopened.findViewById(R.id.edit_timer)).getText().toString());
        assertFalse(((CheckBox) reopened.findViewById(R.id.check_screen_on)).isChecked());
    }

    /** Opens the app's file selector from the settings screen, through the intent that it starts. */
    private static FileSelectorActivity openSelector(SettingActivity activity) {
        activity.findViewById(R.id.button_file).performClick();
        // Peeks rather than takes the intent, so it stays queued and returnResult can pair the
        // selector's result with it later.
        return Robolectric.buildActivity(FileSelectorActivity.class,
                shadowOf(activity).peekNextStartedActivity()).setup().get();
    }

    /** Hands a finished activity's result to the one that started it, as the system does. */
    private static void returnResult(Activity caller, Activity finished) {
        // Only a finished activity has a final result; the caller receives that result together
        // with the intent it started.
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(shadowOf(caller).getNextStartedActivity(),
                shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    @Test
    public void backOnThePropertyScreenKeepsTheEarlierFile() throws Exception {
        // Creates the files the selector lists, a "slides/" folder and "talk.pdf", and gives their
        // root folder for the expected URI below.
        File root = FileSelectorTest.createStorage();
        apply(1, FILE, "5", true);
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        Button fileButton = (Button) activity.findViewById(R.id.button_file);

        FileSelectorActivity selector = openSelector(activity);
        FileSelectorTest.tap(FileSelectorTest.list(selector), "slides/");
        FilePropertyActivity properties = FileSelectorTest.showProperties(selector, "deck.pdf");
        // Back on the property screen finishes it without selecting; the selector receives that
        // result and stays open.
        properties.onBackPressed();
        returnResult(selector, properties);
        assertFalse(selector.isFinishing());
        // The first back in the selector goes up from "slides/" to the root list; the second back
        // finishes the selector.
        selector.onBackPressed();
        assertEquals("[slides/, talk.pdf]", FileSelectorTest.entries(FileSelectorTest.list(selector)).toString());
        selector.onBackPressed();
        returnResult(activity, selector);
        // After a cancelled pick the button still shows the file stored by the earlier apply.
        assertEquals(FILE, fileButton.getText().toString());

        selector = openSelector(activity);
        properties = FileSelectorTest.showProperties(selector, "talk.pdf");
        properties.findViewById(R.id.button_select).performClick();
        returnResult(selector, properties);
        returnResult(activity, selector);
        // The selected file comes back as the file URI of its path under the created root, not as
        // FILE.
        String talk = Uri.fromFile(new File(root, "talk.pdf")).toString();
        assertEquals(talk, fileButton.getText().toString());
        activity.findViewById(R.id.button_apply).performClick();
        assertEquals(talk, prefs().getString("openFile", null));
    }

    @Test
    public void watchRequestIsAnsweredWithTheStoredSettingsAndItsId() {
        apply(1, FILE, "5", true);
        // Takes the three intents started by the apply, so that they are not mistaken for the
        // answer.
        Host.takeStarted(PDFStatusService.class);

        Host.app().startService(new Intent(Host.app(), PDFControllerService.class)
                .setAction("action_request_wear_params")
                .putExtra(PDFStatusService.SETTING_PARAM_REQUEST_ID, 258));
        Intent answer = null;
        // Keeps the last PDFStatusService intent among the services that were run; if none ran,
        // answer stays null and the check below fails.
        for (Intent ran : Host.runStartedServices()) {
            if (ran.getComponent().getClassName().equals(PDFStatusService.class.getName())) {
                answer = ran;
            }
        }

        // The answer repeats the stored settings, 300 s and screen on, and echoes the watch's
        // request id 258 instead of 0.
        assertSettingsSent(answer, 300, true, 258);
    }
}
