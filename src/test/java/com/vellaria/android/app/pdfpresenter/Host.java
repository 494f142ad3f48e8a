/*
 * Stands in for the system. Tests set the default input method and start the keyboard with a
 * recording connection. They then drain Robolectric's queue of started services, running each one
 * synchronously. runStartedServices is the usual driver, while takeStarted removes starts without
 * running them.
 */
package com.vellaria.android.app.pdfpresenter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Plays the device's part under Robolectric: runs the services that the app starts. */
final class Host {

    /**
     * Uses the same package/.Class form as the DEFAULT_INPUT_METHOD setting; the part after the
     * slash is what the app's keyboard check compares.
     */
    static final String OWN_KEYBOARD = "com.vellaria.android.app.pdfpresenter/.PDFPresenterKeyboard";

    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void setDefaultKeyboard(String keyboard) {
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, keyboard);
    }

    /** Starts the keyboard with an input connection that records the key events it is sent. */
    static PDFPresenterKeyboard startKeyboard(final List<KeyEvent> sentKeys) {
        PDFPresenterKeyboard keyboard = Robolectric.buildService(PDFPresenterKeyboard.class).create().get();
        // Sets the private field by name, so renaming it in PDFPresenterKeyboard breaks every test
        // that uses this.
        ReflectionHelpers.setField(keyboard, "mStartedInputConnection",
                new BaseInputConnection(new View(app()), false) {
                    @Override
                    public boolean sendKeyEvent(KeyEvent event) {
                        sentKeys.add(event);
                        // Returning true reports the event as delivered.
                        return true;
                    }
                });
        return keyboard;
    }

    /** Runs each recorded service start, and those that they record in turn; returns them all. */
    static List<Intent> runStartedServices() {
        List<Intent> ran = new ArrayList<Intent>();
        Intent intent;
        // Services started while one runs join the same queue, so the loop follows whole chains
        // until nothing is left.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            ran.add(intent);
            run(intent);
        }
        // Then idles the main looper so that work those services posted, such as broadcasts, is
        // delivered.
        shadowOf(Looper.getMainLooper()).idle();
        return ran;
    }

    /** Starts one service; an IntentService's work runs here instead of on its worker thread. */
    @SuppressWarnings("unchecked")
    static void run(Intent intent) {
        try {
            Class<? extends Service> cls =
                    (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Service service = Robolectric.buildService(cls, intent).create().get();
            // PDFControllerService extends PDFStatusService and so takes this branch too.
            if (service instanceof PDFStatusService) {
                ((PDFStatusService) service).onHandleIntent(intent);
            } else if (service instanceof TimerIntentService) {
                ((TimerIntentService) service).onHandleIntent(intent);
            } else {
                // Other services get one start with flags 0 and start id 1.
                service.onStartCommand(intent, 0, 1);
            }
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The recorded starts of one service class, taken from the queue without running them. */
    static List<Intent> takeStarted(Class<?> cls) {
        List<Intent> taken = new ArrayList<Intent>();
        Intent intent;
        // Drains the whole queue: starts of other classes are dropped, not put back.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(cls.getName())) {
                taken.add(intent);
            }
        }
        return taken;
    }
}
