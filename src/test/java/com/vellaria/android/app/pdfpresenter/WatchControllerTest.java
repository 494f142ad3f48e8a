/*
 * Robolectric tests of the watch's controller notification, its setting-error card and its launch
 * on the phone's command. Creating PDFControllerActivity starts a wait for the phone. If the phone
 * answers, the controller posts the notification whose id is R.string.app_name. If no answer
 * comes, the out-of-area notification is posted instead. The phone's messages are imitated by
 * starting PDFStatusService with an action and an error status and then running it.
 * awaitNotification polls with real sleeps and looper idles, because the controller posts from
 * another thread.
 */
package com.vellaria.android.app.pdfpresenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** W1, W3 and P5: the watch's controller notification, its setting error card and launch. */
@RunWith(RobolectricTestRunner.class)
public class WatchControllerTest {

    private final Application mApp = Host.app();
    private final ShadowNotificationManager mNotifications =
            shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE));

    /** Idles the main looper until the notification is posted, for up to 5 s. */
    private Notification awaitNotification(int id) throws InterruptedException {
        // 500 rounds of 10 ms make the 5 s limit; after that it returns null, and the assertion
        // that reads the notification fails.
        for (int i = 0; i < 500 && mNotifications.getNotification(id) == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return mNotifications.getNotification(id);
    }

    private static Intent savedIntent(PendingIntent pendingIntent) {
        return shadowOf(pendingIntent).getSavedIntent();
    }

    /**
     * Starting the service and running it at once lets the tests check the outcome straight after
     * the call.
     */
    private void phoneSends(String action, int errStatus) {
        mApp.startService(new Intent(mApp, PDFStatusService.class).setAction(action)
                .putExtra(PDFStatusService.ERROR_MSG_PARAM, errStatus));
        Host.runStartedServices();
    }

    /**
     * The controller's wait sleeps on Robolectric's clock, which passes at once. A clock listener
     * holds the waiting thread at its first sleep until the phone has answered.
     */
    @Test
    public void controllerPostsItsNotificationWhenThePhoneAnswers() throws Exception {
        final CountDownLatch waiting = new CountDownLatch(1);
        final CountDownLatch answered = new CountDownLatch(1);
        // ShadowPausedSystemClock and its Listener are reached by name through reflection, and
        // addListener is made accessible below because it is not public.
        Class<?> clock = Class.forName("org.robolectric.shadows.ShadowPausedSystemClock");
        Class<?> listenerType = Class.forName("org.robolectric.shadows.ShadowPausedSystemClock$Listener");
        // Listener is an interface, so a dynamic proxy implements it without a named class.
        Object listener = Proxy.newProxyInstance(listenerType.getClassLoader(), new Class<?>[] {listenerType},
                (proxy, method, args) -> {
                    if (method.getName().equals("equals")) {
                        // equals is answered by identity so that removeListener can find this same
                        // proxy again.
                        return proxy == args[0];
                    }
                    // Only background threads are held. The main thread must keep moving the
                    // clock, or the test itself would block.
                    if (Looper.myLooper() != Looper.getMainLooper()) {
                        waiting.countDown();
                        // Holds the waiting thread until the test releases it, for at most 5 s.
                        answered.await(5, TimeUnit.SECONDS);
                    }
                    return null;
                });
        Method add = clock.getDeclaredMethod("addListener", listenerType);
        Method remove = clock.getDeclaredMethod("removeListener", listenerType);
        add.setAccessible(true);
        remove.setAccessible(true);
        add.invoke(null, listener);
        try {
            // Only create is run. That starts the controller's wait, which reaches the listener on
            // its own thread.
            Robolectric.buildActivity(PDFControllerActivity.class).create();
            assertTrue(waiting.await(5, TimeUnit.SECONDS));
            // Runs the started services while the controller's thread is held, so the phone's
            // answer arrives before the wait ends.
            Host.runStartedServices();
            answered.countDown();

            Notification notification = awaitNotification(R.string.app_name);
            Notification.WearableExtender card = new Notification.WearableExtender(notification);
            assertEquals(MainControlWTimerActivity.class.getName(),
                    savedIntent(card.getDisplayIntent()).getComponent().getClassName());
            // The card's three actions come in order: previous page through PDFControllerService
            // with the backward key, then page control, then timer control.
            assertEquals(3, card.getActions().size());
            Intent prevPage = savedIntent(card.getActions().get(0).actionIntent);
            assertEquals(PDFControllerService.class.getName(), prevPage.getComponent().getClassName());
            assertEquals("action_backward_key", prevPage.getAction());
            assertEquals(PageControlActivity.class.getName(),
                    savedIntent(card.getActions().get(1).actionIntent).getComponent().getClassName());
            assertEquals(TimerControlActivity.class.getName(),
                    savedIntent(card.getActions().get(2).actionIntent).getComponent().getClassName());
            assertNull(mNotifications.getNotification(PhoneEventListenerService.OUT_OF_AREA_NOTIFICATION_ID));
        } finally {
            // Released again in finally, so a failed assertion does not leave the thread held; the
            // listener is removed so that later clock changes are not held either.
            answered.countDown();
            remove.invoke(null, listener);
        }
    }

    @Test
    public void controllerReportsTheDisconnectedPhoneWithoutAnAnswer() throws Exception {
        // No services are run, so the phone never answers. Because the clock passes at once, the
        // wait ends quickly and reports the disconnection.
        Robolectric.buildActivity(PDFControllerActivity.class).create();

        Notification notification = awaitNotification(PhoneEventListenerService.OUT_OF_AREA_NOTIFICATION_ID);

        assertEquals(mApp.getString(R.string.disconnect_phone_title),
                notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(mApp.getString(R.string.disconnect_phone_content),
                notification.extras.getString(Notification.EXTRA_TEXT));
        assertNull(mNotifications.getNotification(R.string.app_name));
    }

    @Test
    public void errorStatusPostsAndClearsTheErrorCard() {
        // Status 5 has bits 0x01 and 0x04 set. The card with id 2 shows two lines, keyboard then
        // file, joined by a newline.
        phoneSends(PDFStatusService.ACTION_SEND_ERR_MSG, 5);

        Notification card = mNotifications.getNotification(2);
        assertEquals(mApp.getString(R.string.setting_error_title), card.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(mApp.getString(R.string.setting_error_keyboard) + "\n" + mApp.getString(R.string.setting_error_file),
                card.extras.getString(Notification.EXTRA_TEXT));

        // Status 0 means no errors and removes the card.
        phoneSends(PDFStatusService.ACTION_SEND_ERR_MSG, 0);
        assertNull(mNotifications.getNotification(2));
    }

    @Test
    public void launchCommandStartsTheController() {
        // The launch command starts PDFControllerActivity, which is seen as the application's next
        // started activity.
        phoneSends(PDFStatusService.ACTION_LAUNCH_WEAR_APP, 0);

        assertEquals(PDFControllerActivity.class.getName(),
                shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
    }
}
