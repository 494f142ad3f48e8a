/*
 * Drives a page turn from PDFControllerService through Host's service runner to the keyboard. The
 * target app, file and error flags are seeded into SettingActivity's preferences. With another app
 * on top, each turn arrives as one key press whose code and modifiers depend on the configured
 * target app. With this app on top, the target app is opened on the file instead. A foreign
 * default keyboard stores error bit 1 and opens the settings screen.
 */
package com.vellaria.android.app.pdfpresenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.MimeTypeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** P3, P4 and W2: a page-turn from the watch reaches the presented app through the keyboard. */
@RunWith(RobolectricTestRunner.class)
public class PageTurnTest {

    /**
     * Stored as the open file and expected back as the data of the view intent.
     */
    private static final String FILE = "file:///sdcard/talk.pdf";

    private final Application mApp = Host.app();
    private final List<KeyEvent> mSentKeys = new ArrayList<KeyEvent>();

    @Before
    public void setUp() {
        // The app's own keyboard is the default, so the keyboard check passes unless a test
        // overrides it.
        Host.setDefaultKeyboard(Host.OWN_KEYBOARD);
        // Needed for the view intent to carry the PDF type.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        // A launcher on top stands for any app other than this one.
        setTopApp("com.android.launcher3");
        Host.startKeyboard(mSentKeys);
    }

    private void setTopApp(String pkg) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(pkg, pkg + ".Main");
        ActivityManager am = (ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE);
        // A single task, so it is the one reported as on top.
        shadowOf(am).setTasks(Collections.singletonList(task));
    }

    private void configure(String appName, int errFlags) {
        // Uses SettingActivity's keys by their literal text, and commit writes them before the
        // service runs.
        mApp.getSharedPreferences("phone_setting_info", Context.MODE_PRIVATE).edit()
                .putString("targetApplicationPackage", appName)
                .putString("openFile", FILE)
                .putInt("settingErrFlags", errFlags)
                .commit();
    }

    private void watchSends(String action) {
        // Host runs the controller and every service it starts in turn, so the whole chain
        // finishes before this returns.
        mApp.startService(new Intent(mApp, PDFControllerService.class).setAction(action));
        Host.runStartedServices();
    }

    private void assertKeys(int keyCode, int metaState) {
        assertEquals(2, mSentKeys.size());
        assertEquals(KeyEvent.ACTION_DOWN, mSentKeys.get(0).getAction());
        assertEquals(KeyEvent.ACTION_UP, mSentKeys.get(1).getAction());
        for (KeyEvent event : mSentKeys) {
            assertEquals(keyCode, event.getKeyCode());
            assertEquals(metaState, event.getMetaState());
        }
        // Cleared so the next step counts only its own events.
        mSentKeys.clear();
    }

    @Test
    public void readerTurnsPagesWithTabAndShiftTab() {
        configure("Adobe Reader", 0);

        watchSends("action_forward_key");
        assertKeys(KeyEvent.KEYCODE_TAB, 0);

        watchSends("action_backward_key");
        // Backward is the same key with shift.
        assertKeys(KeyEvent.KEYCODE_TAB, KeyEvent.META_SHIFT_ON);
    }

    @Test
    public void officeSuiteTurnsPagesWithArrows() {
        configure("OfficeSuite", 0);

        watchSends("action_forward_key");
        assertKeys(KeyEvent.KEYCODE_DPAD_RIGHT, 0);

        watchSends("action_backward_key");
        assertKeys(KeyEvent.KEYCODE_DPAD_LEFT, 0);
    }

    @Test
    public void withThisAppOnTopTheTargetAppOpensTheFile() {
        setTopApp("com.vellaria.android.app.pdfpresenter");
        configure("Adobe Reader", 0);

        watchSends("action_forward_key");

        Intent launched = shadowOf(mApp).getNextStartedActivity();
        assertEquals(new ComponentName("com.adobe.reader", "com.adobe.reader.AdobeReader"), launched.getComponent());
        assertEquals(Intent.ACTION_VIEW, launched.getAction());
        assertEquals(Uri.parse(FILE), launched.getData());
        assertEquals("application/pdf", launched.getType());
        assertEquals(0, mSentKeys.size());
    }

    @Test
    public void withNoTargetAppNothingStarts() {
        setTopApp("com.vellaria.android.app.pdfpresenter");
        configure("Not selected", 0);

        watchSends("action_forward_key");

        // A placeholder app name starts nothing.
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }

    @Test
    public void anotherKeyboardReportsTheErrorAndOpensTheSettings() {
        Host.setDefaultKeyboard("com.android.inputmethod.latin/.LatinIME");
        configure("Adobe Reader", 0);

        watchSends("action_forward_key");

        // 1 is the keyboard bit alone: the target app and file are set, so no other bit is raised.
        assertEquals(1, mApp.getSharedPreferences("phone_setting_info", Context.MODE_PRIVATE)
                .getInt("settingErrFlags", 0));
        assertEquals(SettingActivity.class.getName(),
                shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, mSentKeys.size());
    }
}
