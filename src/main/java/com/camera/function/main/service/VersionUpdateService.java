/*
 * An always-running Service version of the update check. A start with any action other than
 * "update_version" fetches server JSON, and when the server reports a newer versionCode,
 * updateCheckTask is posted to the handler. updateCheckTask notifies once the seconds since
 * "first_start_time" exceed updateTime. Otherwise it sends message 0x258, and the handler posts
 * the task again four hours later, so waiting continues while the service lives. A tap restarts
 * the service with "update_version", which opens the store listing and resets "first_start_time".
 */
package com.camera.function.main.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.base.common.util.StringDecoder;
import com.blankj.utilcode.util.AppUtils;
import com.camera.function.main.util.NetworkUtil;
import com.camera.one.s10.camera.R;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import org.json.JSONObject;

public class VersionUpdateService extends Service {

    private Bitmap largeIcon;
    private NotificationManager notificationManager;

    private BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    /**
     * Seconds from the server's "update_time", written by the response callback and read later by
     * updateCheckTask.
     */
    long updateTime;

    /**
     * Created with no looper argument during service construction, so it uses the looper of the
     * thread that creates the service. Only message 0x258 is acted on; other values fall through
     * the switch.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 0x258:
                    // 4 * 60 * 60 * 1000 = 14,400,000 ms, so the time gate is checked again four
                    // hours later.
                    handler.postDelayed(updateCheckTask, 4 * 60 * 60 * 1000);
                    break;
            }
        }
    };

    /**
     * Repeats only the time gate, with the updateTime from the last response; it does not fetch or
     * compare versions again. After it posts a notice it schedules nothing, so the loop ends until
     * the next start.
     */
    Runnable updateCheckTask = new Runnable() {
        @Override
        public void run() {
            long firstTime = PreferenceManager.getDefaultSharedPreferences(VersionUpdateService.this).getLong("first_start_time", 0);
            // update_time is the delay in seconds since the first start before notifying
            long timeInterval = (System.currentTimeMillis() - firstTime) / 1000;
            if (timeInterval > updateTime){
                try {
                    // From Lollipop on, the notice uses a full-screen intent and a full-size icon;
                    // older versions use the downsampled icon from onCreate.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Intent intent = new Intent(VersionUpdateService.this, VersionUpdateService.class);
                        intent.setAction("update_version");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        PendingIntent pendingIntent = PendingIntent.getService(VersionUpdateService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        NotificationCompat.Builder noBuilder = new NotificationCompat.Builder(VersionUpdateService.this);
                        noBuilder.setSmallIcon(R.drawable.notification_status_bar_icon);
                        noBuilder.setFullScreenIntent(pendingIntent, true);
                        noBuilder.setCategory("msg");
                        noBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(),R.drawable.ic_launcher));
                        noBuilder.setWhen(System.currentTimeMillis());
                        noBuilder.setDefaults(Notification.FLAG_AUTO_CANCEL);
                        noBuilder.setContentTitle("One S10 Camera");
                        noBuilder.setContentText("A new version was found, please upgrade>>");
                        noBuilder.setContentIntent(pendingIntent);
                        noBuilder.setAutoCancel(true);
                        noBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
                        Notification notification = noBuilder.build();
                        // Id 2 makes a repeated notice replace the previous one.
                        notificationManager.notify(2, notification);
                    } else {
                        Intent intent = new Intent(VersionUpdateService.this, VersionUpdateService.class);
                        intent.setAction("update_version");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        PendingIntent pendingIntent = PendingIntent.getService(VersionUpdateService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        NotificationCompat.Builder noBuilder = new NotificationCompat.Builder(VersionUpdateService.this);
                        noBuilder.setSmallIcon(R.drawable.notification_status_bar_icon);
                        noBuilder.setLargeIcon(largeIcon);
                        noBuilder.setWhen(System.currentTimeMillis());
                        noBuilder.setDefaults(Notification.FLAG_AUTO_CANCEL);
                        noBuilder.setContentTitle("One S10 Camera");
                        noBuilder.setContentText("A new version was found, please upgrade>>");
                        noBuilder.setContentIntent(pendingIntent);
                        noBuilder.setAutoCancel(true);
                        noBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
                        Notification notification = noBuilder.build();
                        notificationManager.notify(2, notification);
                    }
                } catch (Exception e) {
                }
            }else {
                // Gate not met yet: the handler turns this message into a delayed repost of this
                // same task.
                handler.sendEmptyMessage(0x258);
            }
        }
    };

    /**
     * Any action other than "update_version" runs a check, so "version" starts one. Exceptions
     * from startService, such as a refused start while the app is in the background on newer
     * platforms, are swallowed.
     */
    public static void startVersionService(Context con){
        try {
            Intent intent = new Intent(con, VersionUpdateService.class);
            intent.setAction("version");
            con.startService(intent);
        } catch (Exception e) {

        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding is not supported.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        decodeOptions.inSampleSize = 3;
        largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher, decodeOptions);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("update_version")) {
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                    marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    marketIntent.setData(Uri.parse("market://details?id=" + "com.camera.one.s10.camera"));
                    marketIntent.setPackage("com.android.vending");
                    if (!tryStartActivity(this, marketIntent)) {
                        marketIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + "com.camera.one.s10.camera"));
                        marketIntent.setPackage(null);
                        tryStartActivity(this, marketIntent);
                    }
                    // Resets the start time when the user taps, so any later notice waits a full
                    // updateTime again.
                    PreferenceManager.getDefaultSharedPreferences(VersionUpdateService.this)
                            .edit().putLong("first_start_time", System.currentTimeMillis()).apply();
                } else {
                    // Same first-start rule as the job service: the start time is written only
                    // while the flag is still at its default of true.
                    if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("first_start_service", true)){
                        PreferenceManager.getDefaultSharedPreferences(this)
                                .edit().putLong("first_start_time", System.currentTimeMillis()).apply();
                        PreferenceManager.getDefaultSharedPreferences(this)
                                .edit().putBoolean("first_start_service", false).apply();
                    }
                    try {
                        if (NetworkUtil.useTestServer) {
                            if (NetworkUtil.isNetworkAvailable(this)) {
                                OkGo.<String>get(StringDecoder.decode("Exc3HNWXe3n91gtHZYKZk6juUs/amsXUi/uFJ4jUayUoPDCa3V" +
                                        "ONzBB9JEsBpUCBlI0dGKw35YgFSwEjyVflEA3Spf9poBSo")).execute(new StringCallback() {
                                    @Override
                                    public void onSuccess(Response<String> response) {
                                        String strResult = response.body().toString();
                                        if (strResult != null) {
                                            try {
                                                JSONObject jsonResult = new JSONObject(strResult);
                                                if (jsonResult.getString("need_update").equals("true") ) {
                                                    updateTime = Long.valueOf(jsonResult.getString("update_time"));
                                                    String versionCode = jsonResult.getString("versionCode");
                                                    int versionCodeApp = AppUtils.getAppVersionCode();
                                                    if (Integer.valueOf(versionCode) > versionCodeApp) {
                                                        // Hands the time check to updateCheckTask so that,
                                                        // when the gate is not yet met, it can retry every
                                                        // four hours without fetching again.
                                                        handler.post(updateCheckTask);
                                                    }
                                                }
                                            } catch (Exception e) {
                                            }
                                        }
                                    }
                                });
                            }
                        } else {
                            if (NetworkUtil.isNetworkAvailable(this)) {
                                OkGo.<String>get(StringDecoder.decode("g4nvYhFcqIhm8fRYcIYKUa/Y3LnXjCPNQbLxVdm8oQOd2rtOtj" +
                                        "XD/hv5BvTZIxnCHUGio3MUdkngpiuVAnw0Oy0ZxLNK7pNJ")).execute(new StringCallback() {
                                    @Override
                                    public void onSuccess(Response<String> response) {
                                        String strResult = response.body().toString();
                                        if (strResult != null) {
                                            try {
                                                JSONObject jsonResult = new JSONObject(strResult);
                                                if (jsonResult.getString("need_update").equals("true") ) {
                                                    updateTime = Long.valueOf(jsonResult.getString("update_time"));
                                                    String versionCode = jsonResult.getString("versionCode");
                                                    int versionCodeApp = AppUtils.getAppVersionCode();
                                                    if (Integer.valueOf(versionCode) > versionCodeApp) {
                                                        handler.post(updateCheckTask);
                                                    }
                                                }
                                            } catch (Exception e) {
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    } catch (Exception e) {

                    }
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (handler != null) {
            // Passing null removes every queued updateCheckTask and every 0x258 message, so no
            // check runs after the service is destroyed.
            handler.removeCallbacksAndMessages(null);
        }

        if (notificationManager != null) {
            // Removes the update notice along with any other notification the app has posted.
            notificationManager.cancelAll();
        }
    }

    /**
     * Returns false only when no activity matches the intent; onStartCommand uses that to fall
     * back to the web URL.
     */
    private static boolean tryStartActivity(Context context, Intent intent) {
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
