/*
 * Runs without a layout. On launch it sends PDFControllerService the request-parameters action
 * tagged with a random id. It then waits up to about two seconds for setSyncDone(true) to clear
 * the shared mSyncing flag. If the wait runs out, it posts a disconnect notification; otherwise it
 * posts a controller notification whose card embeds MainControlWTimerActivity and offers
 * previous-page, page-control and timer-control actions. The activity finishes after either
 * notification is posted.
 */
package com.vellaria.android.app.pdfpresenter;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;

import java.util.Random;

/**
 * This activity syncs settings with the phone and posts
 * the controller notification.
 */

public class PDFControllerActivity extends Activity {
    /**
     * Volatile so a value written by setSyncDone is seen by the polling loop on the task's worker
     * thread; true means the sync has not completed.
     */
    private static volatile boolean mSyncing = false;
    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        new SetupTask().execute();
    }

    /**
     * AsyncTaskを用いて待ち合わせ処理を行う。
     * メインスレッドへの影響を排除する。
     * また、このアプリの起動時には画面は表示せず、Notificationだけ利用する。
     */
    class SetupTask extends AsyncTask<Void, String, Void> {
        @Override
        protected Void doInBackground(Void... unused) {
            // Set before the request is sent, so a reply that arrives at once and calls
            // setSyncDone(true) is not overwritten.
            mSyncing = true;

            // Service処理を用いて接続するよう、Intentを送信
            Intent requestWearSettingParamIntent = new Intent(getApplicationContext(), PDFControllerService.class);
            requestWearSettingParamIntent.setAction("action_request_wear_params");

            // Seeded from the clock; the id travels in the extra named by
            // PDFStatusService.SETTING_PARAM_REQUEST_ID.
            Random rand = new Random(System.currentTimeMillis());
            int requestId = rand.nextInt();
            requestWearSettingParamIntent.putExtra(PDFStatusService.SETTING_PARAM_REQUEST_ID, requestId);

            startService(requestWearSettingParamIntent);

            // タイムアウトは、200ms * 10で約2秒
            for (int i = 0; mSyncing && i < 10; i++) {
                // The loop stops as soon as mSyncing turns false, or after ten 200 ms sleeps; the
                // sleep blocks only the worker thread.
                publishProgress("Syncing...");
                SystemClock.sleep(200);
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(String... msg) {
        }

        @Override
        protected void onPostExecute(Void result) {
            // Still true here means setSyncDone(true) did not arrive within the wait.
            if (mSyncing) {
                // Posted under PhoneEventListenerService.OUT_OF_AREA_NOTIFICATION_ID at maximum
                // priority; local-only keeps it from being bridged to other devices.
                Notification.Builder notificationBuilder =
                        new Notification.Builder(getApplicationContext())
                                .setContentTitle(PDFControllerActivity.this.getString(R.string.disconnect_phone_title))
                                .setContentText(PDFControllerActivity.this.getString(R.string.disconnect_phone_content))
                                .setVibrate(new long[] {0, 200})
                                .setSmallIcon(R.drawable.ic_launcher)
                                .setLocalOnly(true)
                                .setPriority(Notification.PRIORITY_MAX);
                Notification card = notificationBuilder.build();

                NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                notificationManager.notify(PhoneEventListenerService.OUT_OF_AREA_NOTIFICATION_ID, card);
                finish();
            } else {
                // 同期が完了した場合は操作用の通知を表示する
                launchNotificationForPDFPresenter();
            }
        }

        private void launchNotificationForPDFPresenter() {
            Context context = getApplicationContext();

            // Create an intent for opening the timer control activity.
            Intent intent = new Intent(context, MainControlWTimerActivity.class);
            // Every PendingIntent here uses request code 0, but different target classes or
            // actions keep them distinct. FLAG_UPDATE_CURRENT refreshes an existing one instead of
            // creating another.
            PendingIntent pendingIntentMainControl = PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // Define PrevPage key event when page turn action is issued
            Intent keyBackwardOperation = new Intent(context, PDFControllerService.class);
            keyBackwardOperation.setAction("action_backward_key");
            // FLAG_CANCEL_CURRENT replaces any earlier backward-key PendingIntent, so a holder of
            // the old one can no longer fire it.
            PendingIntent keyBackwardOperationIntent = PendingIntent.getService(context, 0, keyBackwardOperation, PendingIntent.FLAG_CANCEL_CURRENT);

            // A set of actions for a notification to know what we can do with it.
            Notification.Action prevPageAction = new Notification.Action.Builder(
                    R.drawable.ic_prev_page_large, "Prev. Page", keyBackwardOperationIntent).build();

            // Create a PageControl activity
            Intent intentPageControl = new Intent(context, PageControlActivity.class);
            PendingIntent pendingIntentPageControl = PendingIntent.getActivity(context, 0,intentPageControl,PendingIntent.FLAG_UPDATE_CURRENT );

            Notification.Action pageControlAction = new Notification.Action.Builder(R.drawable.ic_page_control, "Page Control", pendingIntentPageControl).build();

            // Create a TimerControl activity
            Intent intentTimerControl = new Intent(context, TimerControlActivity.class);
            PendingIntent pendingIntentTimerControl = PendingIntent.getActivity(  context, 0,intentTimerControl,PendingIntent.FLAG_UPDATE_CURRENT );

            Notification.Action timerControlAction = new Notification.Action.Builder(R.drawable.ic_timer, "Timer Control", pendingIntentTimerControl).build();

            // background for card
            Bitmap bg = BitmapFactory.decodeResource(getResources(), R.drawable.black);

            // setDisplayIntent shows MainControlWTimerActivity inside the card, followed by the
            // previous-page, page-control and timer-control actions.
            Notification notification = new Notification.Builder(context)
                    .setContentTitle(PDFControllerActivity.this.getString(R.string.notification_title))
                    .setContentText(PDFControllerActivity.this.getString(R.string.operation_description))
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setVibrate(new long[] {0, 100})
                    .setLocalOnly(true)
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .extend(new Notification.WearableExtender()
                            .setDisplayIntent(pendingIntentMainControl)
                            .setCustomSizePreset(Notification.WearableExtender.SIZE_FULL_SCREEN)
                            .addAction(prevPageAction)
                            .addAction(pageControlAction)
                            .addAction(timerControlAction)
                            .setBackground(bg)
                    )
                            .build();


            // Get an instance of the NotificationManager service
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Issue the notification with notification manager.
            notificationManager.notify(R.string.app_name, notification);

            // Finishing here too means the activity closes after either outcome.
            finish();
        }
    }

    /**
     * Passing true stops the wait in SetupTask; passing false marks the sync as pending again.
     */
    static void setSyncDone(boolean done) {
        mSyncing = !done;
    }
}
