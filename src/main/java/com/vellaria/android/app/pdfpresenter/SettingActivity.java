/*
 * Loads the newest history row into the form and lets the user pick a PDF through
 * FileSelectorActivity. On apply it computes an error bitmask from three checks and writes the
 * values to shared preferences, which syncSettingParamsWithWear reads back. Service starts are
 * ordered: the error status first, then the settings, then the launch only when the mask is 0.
 */
package com.vellaria.android.app.pdfpresenter;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Arrays;

/**
 * The phone's settings screen: the target app, the presentation file, the timer and keep screen
 * on. Applying stores them, records them in the history and sends them with their error status to
 * the watch, and the launch command when nothing is wrong.
 */
public class SettingActivity extends Activity {

    private static final int REQUEST_CODE_FILE_SELECT = 0;

    /**
     * PageTurnTest writes these preference keys by their literal text, so renaming them here
     * breaks it.
     */
    private static final String PREF_NAME = "phone_setting_info";
    private static final String KEY_TARGET_APP = "targetApplicationPackage";
    private static final String KEY_OPEN_FILE = "openFile";
    private static final String KEY_ERR_FLAGS = "settingErrFlags";

    // The bits that PhoneEventListenerService reads
    private static final int ERR_INVALID_KEYBOARD = 0x01;
    /**
     * The bits combine: no app and no file together give 0x02 | 0x04 = 6.
     */
    private static final int ERR_INVALID_APP = 0x02;
    private static final int ERR_INVALID_FILE = 0x04;

    private Spinner mAppSpinner;
    private Button mFileButton;
    private EditText mTimerMinText;
    private CheckBox mScreenOnCheck;
    /**
     * Empty means no file has been chosen, and it sets ERR_INVALID_FILE on apply.
     */
    private String mOpenFile = "";
    private SettingHistoryDBHelper mHistoryDB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        mAppSpinner = (Spinner) findViewById(R.id.spinner_app);
        mFileButton = (Button) findViewById(R.id.button_file);
        mTimerMinText = (EditText) findViewById(R.id.edit_timer);
        mScreenOnCheck = (CheckBox) findViewById(R.id.check_screen_on);
        mHistoryDB = new SettingHistoryDBHelper(this);

        mFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this, FileSelectorActivity.class);
                intent.setAction(Intent.ACTION_GET_CONTENT);
                intent.setType("application/pdf");
                startActivityForResult(intent, REQUEST_CODE_FILE_SELECT);
            }
        });

        findViewById(R.id.button_apply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applySetting();
            }
        });

        showLatestSetting();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The URI text is stored as is, for example a file: URI for a file picked from storage.
        if (requestCode == REQUEST_CODE_FILE_SELECT && resultCode == RESULT_OK && data != null && data.getData() != null) {
            mOpenFile = data.getData().toString();
            mFileButton.setText(mOpenFile);
        }
    }

    /*
     * 最新の設定履歴を表示
     */
    private void showLatestSetting() {
        // The "_id DESC" order with a limit of "1" picks the newest row. An empty table leaves the
        // form at its defaults.
        Cursor c = mHistoryDB.query(null, null, null, null, null, "_id DESC", "1");
        if (c == null) {
            return;
        }
        if (c.moveToFirst()) {
            String appName = c.getString(c.getColumnIndex(SettingHistoryDBHelper.COLUMN_APP_NAME));
            // A stored name missing from app_name_list gives indexOf -1. That is clamped to 0, the
            // first entry, which applySetting counts as no app.
            mAppSpinner.setSelection(Math.max(0,
                    Arrays.asList(getResources().getStringArray(R.array.app_name_list)).indexOf(appName)));
            mOpenFile = c.getString(c.getColumnIndex(SettingHistoryDBHelper.COLUMN_FILE_PATH));
            if (mOpenFile.length() > 0) {
                mFileButton.setText(mOpenFile);
            }
            // Converts seconds back to minutes by integer division. applySetting always stores
            // whole minutes times 60, so 300 shows as 5.
            mTimerMinText.setText(Integer.toString(
                    c.getInt(c.getColumnIndex(SettingHistoryDBHelper.COLUMN_TIMER_SEC)) / 60));
            mScreenOnCheck.setChecked(c.getInt(c.getColumnIndex(SettingHistoryDBHelper.COLUMN_IS_SCREEN_ON)) == 1);
        }
        c.close();
    }

    /*
     * 設定値の保存、履歴の記録、Wearへの送信
     */
    private void applySetting() {
        String appName = (String) mAppSpinner.getSelectedItem();
        // Converts minutes to seconds: "5" gives 300, and an empty field gives 0.
        int timerSec = (mTimerMinText.length() > 0 ? Integer.parseInt(mTimerMinText.getText().toString()) : 0) * 60;
        boolean isScreenOn = mScreenOnCheck.isChecked();

        // The keyboard test is the one that PDFActionListenerService.getLatestErrFlags makes.
        int errFlags = 0;
        // String.valueOf turns an unset setting into "null", which has no slash and so sets the
        // keyboard bit. "pkg/.PDFPresenterKeyboard" splits into two parts and passes; only the
        // part after the slash is compared.
        String[] keyboardPath = String.valueOf(Settings.Secure.getString(getContentResolver(),
                Settings.Secure.DEFAULT_INPUT_METHOD)).split("/");
        if (!((keyboardPath.length >= 2) && keyboardPath[1].equals(".PDFPresenterKeyboard"))) {
            errFlags |= ERR_INVALID_KEYBOARD;
        }
        // Position 0 is the placeholder entry, the same one showLatestSetting falls back to.
        if (mAppSpinner.getSelectedItemPosition() == 0) {
            errFlags |= ERR_INVALID_APP;
        }
        if (mOpenFile.length() == 0) {
            errFlags |= ERR_INVALID_FILE;
        }

        // apply writes to disk later but updates the in-memory values at once, so
        // syncSettingParamsWithWear below already reads the new timer and screen values. The timer
        // and screen keys reuse PDFStatusService's extra names.
        getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_TARGET_APP, appName)
                .putString(KEY_OPEN_FILE, mOpenFile)
                .putInt(KEY_ERR_FLAGS, errFlags)
                .putInt(PDFStatusService.TIMER_SETTING_VALUE, timerSec)
                .putBoolean(PDFStatusService.KEEP_SCREEN_SETTING_ALWAYS_ON, isScreenOn)
                .apply();

        // One history row a file: the file's earlier row is replaced.
        mHistoryDB.delete(SettingHistoryDBHelper.COLUMN_FILE_PATH + " = ?", new String[] {mOpenFile});
        // An empty path is deleted and re-added like any other, so applies without a file also
        // keep a single row.
        ContentValues cv = new ContentValues();
        cv.put(SettingHistoryDBHelper.COLUMN_FILE_PATH, mOpenFile);
        cv.put(SettingHistoryDBHelper.COLUMN_APP_NAME, appName);
        cv.put(SettingHistoryDBHelper.COLUMN_TIMER_SEC, timerSec);
        cv.put(SettingHistoryDBHelper.COLUMN_IS_SCREEN_ON, isScreenOn ? 1 : 0);
        // Milliseconds since the epoch.
        cv.put(SettingHistoryDBHelper.COLUMN_OPEN_DATE, System.currentTimeMillis());
        mHistoryDB.add(cv);

        // 0 clears the watch's error card.
        Intent errMsgIntent = new Intent(this, PDFStatusService.class);
        errMsgIntent.setAction(PDFStatusService.ACTION_SEND_ERR_MSG);
        errMsgIntent.putExtra(PDFStatusService.ERROR_MSG_PARAM, errFlags);
        startService(errMsgIntent);

        // Request id 0 marks this as a push that answers no watch request.
        syncSettingParamsWithWear(this, 0);

        // The watch app is launched only when all three checks passed.
        if (errFlags == 0) {
            Intent launchIntent = new Intent(this, PDFStatusService.class);
            launchIntent.setAction(PDFStatusService.ACTION_LAUNCH_WEAR_APP);
            startService(launchIntent);
        }
    }

    /*
     * 保存済みの設定値をWearへ送信。requestIdはWearからの要求に付けられたID(要求なしは0)
     */
    public static void syncSettingParamsWithWear(Context context, int requestId) {
        // Static and Context-based so it can run without this screen. Before any apply, it sends 0
        // seconds and false.
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        Intent intent = new Intent(context, PDFStatusService.class);
        intent.setAction(PDFStatusService.ACTION_CHANGE_SETTING_PARAMS);
        intent.putExtra(PDFStatusService.TIMER_SETTING_VALUE, sp.getInt(PDFStatusService.TIMER_SETTING_VALUE, 0));
        intent.putExtra(PDFStatusService.KEEP_SCREEN_SETTING_ALWAYS_ON,
                sp.getBoolean(PDFStatusService.KEEP_SCREEN_SETTING_ALWAYS_ON, false));
        intent.putExtra(PDFStatusService.SETTING_PARAM_REQUEST_ID, requestId);
        context.startService(intent);
    }
}
