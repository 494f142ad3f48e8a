/*
 * Starts PDFPresenterKeyboard with Host's recording input connection and drives it two ways. One
 * is its key callback directly; the other is broadcasts of ACTION_KEY_OPERATION_FILTER carrying a
 * "key_string" extra. The tests check that modifiers reach the key events and that launch, home
 * and URL commands start activities instead of sending keys. They also check that the change key
 * opens the picker and that a broadcast from another package has no effect.
 */
package com.vellaria.android.app.pdfpresenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;

import java.util.ArrayList;
import java.util.List;

/** P4: the keyboard's own key and the commands that arrive as key broadcasts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = KeyboardTest.PickerRecordingShadow.class)
public class KeyboardTest {

    /** The device's input-method picker, which only records that it was opened. */
    @Implements(InputMethodManager.class)
    public static class PickerRecordingShadow extends ShadowInputMethodManager {
        /**
         * Static, so the test resets it before acting.
         */
        static boolean sPickerShown;

        @Implementation
        protected void showInputMethodPicker() {
            sPickerShown = true;
        }
    }

    private final Application mApp = Host.app();
    private final List<KeyEvent> mSentKeys = new ArrayList<KeyEvent>();
    private PDFPresenterKeyboard mKeyboard;

    @Before
    public void setUp() {
        mKeyboard = Host.startKeyboard(mSentKeys);
    }

    private void broadcast(String keyString) {
        // Sent from this app's own context, after which Host runs any services the receiver
        // started.
        mApp.sendBroadcast(new Intent(PDFPresenterKeyboard.ACTION_KEY_OPERATION_FILTER)
                .putExtra("key_string", keyString));
        Host.runStartedServices();
    }

    @Test
    public void anotherAppsBroadcastReachesNoKeyOrCommand() throws Exception {
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        // Installing a second package and building a context for it makes the broadcasts come from
        // that package.
        shadowOf(mApp.getPackageManager()).installPackage(other);
        Context otherApp = mApp.createPackageContext(other.packageName, 0);

        otherApp.sendBroadcast(new Intent(PDFPresenterKeyboard.ACTION_KEY_OPERATION_FILTER)
                .putExtra("key_string", "key:tab"));
        otherApp.sendBroadcast(new Intent(PDFPresenterKeyboard.ACTION_KEY_OPERATION_FILTER)
                .putExtra("key_string", "key:home"));
        // Idling delivers any receiver call before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, mSentKeys.size());
        // Neither a key event nor an activity start may result.
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }

    @Test
    public void changeKeyOpensTheInputMethodPicker() {
        PickerRecordingShadow.sPickerShown = false;
        // The interface and the input view are built before onKey, as the framework would do.
        mKeyboard.onInitializeInterface();
        mKeyboard.onCreateInputView();

        mKeyboard.onKey(1, null);

        assertTrue(PickerRecordingShadow.sPickerShown);
    }

    @Test
    public void modifiersAreAddedToTheKeyEvents() {
        broadcast("key:down+alt+ctrl+func");

        // One key command gives a down and an up event, and both carry all three modifiers.
        assertEquals(2, mSentKeys.size());
        for (KeyEvent event : mSentKeys) {
            assertEquals(KeyEvent.KEYCODE_DPAD_DOWN, event.getKeyCode());
            assertEquals(KeyEvent.META_ALT_ON | KeyEvent.META_CTRL_ON | KeyEvent.META_FUNCTION_ON,
                    event.getMetaState());
        }
    }

    @Test
    public void commandsStartActivities() {
        // The text after "launch:" is a package, and that package's launcher activity is started.
        broadcast("launch:com.vellaria.android.app.pdfpresenter");
        Intent launched = shadowOf(mApp).getNextStartedActivity();
        assertEquals("com.vellaria.android.app.pdfpresenter", launched.getComponent().getPackageName());
        assertTrue(launched.hasCategory(Intent.CATEGORY_LAUNCHER));

        broadcast("key:home");
        assertTrue(shadowOf(mApp).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        // The URL contains colons of its own, so the command must keep everything after its own
        // prefix.
        broadcast("key:url_transfer:https://example.org/slides");
        launched = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, launched.getAction());
        assertEquals(Uri.parse("https://example.org/slides"), launched.getData());
        // None of these commands sends a key event.
        assertEquals(0, mSentKeys.size());
    }
}
