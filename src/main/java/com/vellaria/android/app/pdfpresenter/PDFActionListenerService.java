/*
 * Receives messages from a paired wearable and turns them into actions on the phone. On the
 * key-operation path it first checks the setting error flags. With no flags set, it broadcasts a
 * key string for the keyboard to inject, chosen by which target app is in front, or else launches
 * the configured target app with the configured file. With flags set, it starts PDFStatusService
 * to report them and opens SettingActivity. On the parameter-request path it decodes a request id
 * and has SettingActivity sync settings back to the wearable.
 */
package com.vellaria.android.app.pdfpresenter;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

import java.util.List;

public class PDFActionListenerService extends WearableListenerService
    implements GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "PDFActionListenerService";

    // Intentのキーワード
    private static final String PATH_KEY_OPERATION = "/key_operation";
    /**
     * Payload values on the key-operation path; only these two are mapped to keys.
     */
    private static final String ACTION_FORWARD_KEY = "action_forward_key";
    private static final String ACTION_BACKWARD_KEY = "action_backward_key";

    // Wearからの設定値同期要求
    private static final String PATH_REQUEST_WEAR_PARAMS = "/request_wear_params";

    // サービスがAPIに接続されたときに呼び出される
    @Override // ConnectionCallbacks
    public void onConnected(Bundle connectionHint) {
    }

    // サービスがAPIから切断されたときに呼び出される
    @Override // ConnectionCallbacks
    public void onConnectionSuspended(int cause) {
    }

    // サービスがAPIに接続できなかったときに呼び出される
    @Override // OnConnectionFailedListener
    public void onConnectionFailed(ConnectionResult result) {
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        // キー押下でのアクション情報取得
        if (messageEvent.getPath().equals(PATH_KEY_OPERATION)) {
            // The payload bytes become text in the platform default charset before they are
            // compared with the action constants.
            String receivedKeyOperation = new String(messageEvent.getData());
            Log.i(TAG, "Received key event : " + receivedKeyOperation);

            // 設定値チェック
            int errFlags = getLatestErrFlags();
            // Zero means no setting error, including the keyboard check that getLatestErrFlags
            // performs itself.
            if (errFlags == 0) {
                Intent intent = new Intent(PDFPresenterKeyboard.ACTION_KEY_OPERATION_FILTER);

                // 遷移先アプリケーションのパッケージ名取得
                String curAppPkg = getCurrentTopAppPkg();
                // For the first target package, forward and backward become tab and shift+tab; for
                // the second, they become the right and left arrows. Any other payload still
                // broadcasts the intent, without a key_string extra, to the PDFPresenterKeyboard
                // filter.
                if (curAppPkg.equals(getString(R.string.app_pkg_adobe_reader))) {
                    if (receivedKeyOperation.equals(ACTION_FORWARD_KEY)) {
                        intent.putExtra("key_string", "key:tab");
                    } else if (receivedKeyOperation.equals(ACTION_BACKWARD_KEY)) {
                        intent.putExtra("key_string", "key:tab+shift");
                    }
                    sendBroadcast(intent);
                } else if (curAppPkg.equals(getString(R.string.app_pkg_office_suite))) {
                    if (receivedKeyOperation.equals(ACTION_FORWARD_KEY)) {
                        intent.putExtra("key_string", "key:right");
                    } else if (receivedKeyOperation.equals(ACTION_BACKWARD_KEY)) {
                        intent.putExtra("key_string", "key:left");
                    }
                    sendBroadcast(intent);
                } else {
                    // When neither known package is in front, the target app is launched instead
                    // of a key being sent.
                    launchTargetApplication();
                }
            } else {
                // 設定値エラーの通知
                Intent errMsgIntent = new Intent(this, PDFStatusService.class);
                errMsgIntent.setAction(PDFStatusService.ACTION_SEND_ERR_MSG);
                errMsgIntent.putExtra(PDFStatusService.ERROR_MSG_PARAM, errFlags);
                errMsgIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startService(errMsgIntent);

                // 設定アプリ起動
                Intent launchSettingIntent = new Intent(this, SettingActivity.class);
                // A service has no activity task, so starting an activity from it needs
                // FLAG_ACTIVITY_NEW_TASK.
                launchSettingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(launchSettingIntent);
            }
        } else if (messageEvent.getPath().equals(PATH_REQUEST_WEAR_PARAMS)) {
            // The payload must hold at least four bytes, read as a big-endian int.
            int requestId = byteArrayToInt(messageEvent.getData());
            SettingActivity.syncSettingParamsWithWear(getApplicationContext(), requestId);
        }
        else {
            // Other paths fall through to the base class handling.
            super.onMessageReceived(messageEvent);
        }
    }

    /*
     * 現在フォアグランドにあるアプリのパッケージ名を取得
     */
    public String getCurrentTopAppPkg() {
        ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for the single topmost running task; its top activity's package is the candidate.
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
        String currentTopAppPkg = taskInfo.get(0).topActivity.getPackageName();

        // From API 21 on, unless this app itself is on top, the package comes from settings
        // instead: the stored name is looked up in app_name_list, and the entry at the same index
        // in app_pkg_list is returned. No match leaves index 0; if a name repeats, the last match
        // wins.
        if (Build.VERSION.SDK_INT >= 21) {
            if (!currentTopAppPkg.equals("com.vellaria.android.app.pdfpresenter")) {
                String appName = getApplicationContext().getSharedPreferences("phone_setting_info", Context.MODE_PRIVATE)
                        .getString("targetApplicationPackage", "");

                String[] appNameArray = getResources().getStringArray(R.array.app_name_list);
                int appIndex = 0;
                for (int i = 0; i < appNameArray.length; i++) {
                    if (appNameArray[i].equals(appName)) {
                        appIndex = i;
                    }
                }

                currentTopAppPkg = getResources().getStringArray(R.array.app_pkg_list)[appIndex];
            }
        }

        return currentTopAppPkg;
    }

    /*
     * 設定アプリで選択した遷移先アプリを起動
     */
    public void launchTargetApplication() {
        // SharedPreference取得
        SharedPreferences sp = getApplicationContext()
                .getSharedPreferences("phone_setting_info", Context.MODE_PRIVATE);

        // The stored file string is parsed as a URI as it is, and its extension picks the MIME
        // type; an unknown extension leaves the type null.
        String filename = sp.getString("openFile", "");
        String appName = sp.getString("targetApplicationPackage", "");

        String[] appNameArray = getResources().getStringArray(R.array.app_name_list);
        int appIndex = 0;
        for (int i = 0; i < appNameArray.length; i++) {
            if (appNameArray[i].equals(appName)) {
                appIndex = i;
            }
        }

        // Index 0 results when the stored name matches no entry or matches the first one; in both
        // cases nothing is launched and an error is logged.
        if (appIndex > 0) {
            // Explicit component built from the package and activity entries at the same index as
            // the name.
            Intent launchAppIntent = new Intent()
                    .setClassName(getResources().getStringArray(R.array.app_pkg_list)[appIndex],
                                  getResources().getStringArray(R.array.launch_activity_list)[appIndex]);

            String extension = MimeTypeMap.getFileExtensionFromUrl(filename);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

            // Below API 19 the intent carries no action, only the explicit component, data and
            // type; from 19 on it uses ACTION_VIEW.
            if (Build.VERSION.SDK_INT < 19) {
                launchAppIntent.setDataAndType(Uri.parse(filename), mimeType);
                launchAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(launchAppIntent);
            } else {
                launchAppIntent.setAction(Intent.ACTION_VIEW);
                launchAppIntent.setDataAndType(Uri.parse(filename), mimeType);
                launchAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(launchAppIntent);
            }
        } else {
            Log.e(TAG, "Couldn't launch App. because failed to get info from Shared Pref.");
        }
    }

    /*
     * 設定値エラーフラグの取得
     */
    public int getLatestErrFlags() {
        // SharedPreference取得
        SharedPreferences sp = getApplicationContext()
                .getSharedPreferences("phone_setting_info", Context.MODE_PRIVATE);

        // 保存済みのエラーフラグ取得
        int errFlags = sp.getInt("settingErrFlags", 0);

        /*
         * 選択したキーボードが選択された状態ではないというエラーのみ、
         * 即座にエラーフラグを設定してやる
         */
        String settingKeyboard = Settings.Secure.getString(getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        // DEFAULT_INPUT_METHOD has the form "package/class", and the second segment must be
        // ".PDFPresenterKeyboard"; "pkg/.OtherIme" or a value with no slash sets bit 1.
        String[] keyboardPath = settingKeyboard.split("/");
        if (!((keyboardPath.length >= 2) && keyboardPath[1].equals(".PDFPresenterKeyboard"))) {
            SharedPreferences.Editor editor = sp.edit();
            // Bit 1 is stored only when it is not already set, so repeated checks do not rewrite
            // it; this method never clears it.
            if ((errFlags & 1) == 0) {
                errFlags = errFlags | 1;
                editor.putInt("settingErrFlags", errFlags);
                editor.apply();
                Log.e(TAG, "Selected keyboard is invalid : "
                        + (keyboardPath.length >= 2 ? keyboardPath[1] : settingKeyboard));
            }
        }

        return errFlags;
    }

    /*
     * byte配列 to int
     */
    public static int byteArrayToInt(byte[] b) {
        // Big-endian: b[0] is the high byte, so {0, 0, 1, 2} gives 258. Masking with 0xFF stops
        // sign extension, so {0, 0, 0, -1} gives 255 rather than -1. Arrays shorter than four
        // bytes throw ArrayIndexOutOfBoundsException.
        return   b[3] & 0xFF |
                (b[2] & 0xFF) << 8 |
                (b[1] & 0xFF) << 16 |
                (b[0] & 0xFF) << 24;
    }

    /*
     * int to byte配列
     */
    public static byte[] intToByteArray(int a) {
        // Inverse of byteArrayToInt: 258 becomes {0, 0, 1, 2}, and the two round-trip for every
        // int.
        return new byte[] {
                (byte) ((a >> 24) & 0xFF),
                (byte) ((a >> 16) & 0xFF),
                (byte) ((a >> 8) & 0xFF),
                (byte) (a & 0xFF)
        };
    }
}
