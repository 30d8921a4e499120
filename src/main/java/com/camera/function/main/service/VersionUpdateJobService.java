/*
 * Checks a remote endpoint for a newer build of the app and, once enough time has passed, posts a
 * notification that leads the user to the store listing. scheduleJob registers a persisted job
 * that repeats every four hours. onStartJob and onStartCommand both call checkForUpdate, which
 * fetches JSON and compares its versionCode with the installed one. The notification's
 * PendingIntent targets this same service with action "update_version", and onStartCommand turns
 * that action into a store launch. The shared preference "first_start_time" is written on first
 * start and after each notice, so it sets when the next notice may appear; jobParams lets the
 * asynchronous callback reach jobFinished.
 */
package com.camera.function.main.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.base.common.util.StringDecoder;
import com.blankj.utilcode.util.AppUtils;
import com.camera.function.main.util.NetworkUtil;
import com.camera.one.s10.camera.R;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import java.util.List;

import org.json.JSONObject;

/**
 * Runs in two ways: the system binds it as a job, and the notification tap starts it with
 * startService, so both onStartJob and onStartCommand are entry points.
 */
public class VersionUpdateJobService extends JobService {

    /**
     * Downsampled launcher icon, decoded once in onCreate and used on the branches below Lollipop;
     * the Lollipop branches decode the full-size icon each time instead.
     */
    private Bitmap largeIcon;
    /**
     * Obtained in onCreate, which runs before any entry point, so the callbacks can post with it.
     */
    private NotificationManager notificationManager;
    /**
     * Seconds parsed from the server's "update_time"; each successful response overwrites it
     * before the same callback reads it.
     */
    private long updateTime;

    /**
     * Shared options for the one downsampled decode in onCreate.
     */
    private BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

    /**
     * Set only in onStartJob and never cleared, so a later onStartCommand check in the same
     * instance can also finish the stored job.
     */
    private JobParameters jobParams;

    @Override
    public void onCreate() {
        super.onCreate();

        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // A sample size above 1 makes the decoder return a smaller bitmap than the resource, which
        // saves memory for the cached pre-Lollipop icon.
        decodeOptions.inSampleSize = 3;
        largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher, decodeOptions);

        // Channels exist only from Android O. The id must match the one passed to the builder in
        // checkForUpdate, or notifications posted on O and above have no channel. Creating an
        // existing channel again does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "com_s10_camera_version";
            CharSequence channelName = "Version update";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Handles two cases. "update_version" comes from a notification tap and opens the store. Any
     * other non-null action runs an update check. A null intent or a null action does nothing and
     * only returns the superclass result.
     */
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
                    // Tries the store app first. If no activity can handle the market URI,
                    // ActivityNotFoundException makes tryStartActivity return false, and the same
                    // intent is retried as a web URL with the package cleared so any browser can
                    // open it.
                    if (!tryStartActivity(this, marketIntent)) {
                        marketIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + "com.camera.one.s10.camera"));
                        marketIntent.setPackage(null);
                        tryStartActivity(this, marketIntent);
                    }
                } else {
                    // The flag defaults to true, so a missing key counts as the first start. The
                    // start time is written only then, and the flag is turned off so later starts
                    // keep the original time.
                    if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("first_start_service", true)){
                        PreferenceManager.getDefaultSharedPreferences(this)
                                .edit().putLong("first_start_time", System.currentTimeMillis()).apply();
                        PreferenceManager.getDefaultSharedPreferences(this)
                                .edit().putBoolean("first_start_service", false).apply();
                    }
                    checkForUpdate(this);
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Stores params before the check so that every finishJob call in the asynchronous callback can
     * reach jobFinished. Returning true tells the system the work goes on after this method
     * returns, and the job stays active until jobFinished is called.
     */
    @Override
    public boolean onStartJob(final JobParameters params) {
        this.jobParams = params;
        checkForUpdate(this);
        return true;
    }

    /**
     * Replaces any pending job with id 0x0101 with a fresh periodic one, so calling this again
     * does not add duplicates. Any exception from schedule is swallowed, so the caller cannot tell
     * whether the job exists.
     */
    public static void scheduleJob(Context context) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler == null) {
            return;
        }
        List<JobInfo> allPendingJobs = jobScheduler.getAllPendingJobs();
        if (allPendingJobs != null && allPendingJobs.size() > 0) {
            for (JobInfo jobInfo : allPendingJobs) {
                if (jobInfo.getId() == 0x0101) {
                    jobScheduler.cancel(0x0101);
                    break;
                }
            }
        }
        JobInfo.Builder jobBuilder = new JobInfo.Builder(0x0101, new ComponentName(context, VersionUpdateJobService.class));
        jobBuilder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        jobBuilder.setPersisted(true);
        jobBuilder.setRequiresCharging(false);
        // 4 * 60 * 60 * 1000 = 14,400,000 ms, which is four hours between runs.
        jobBuilder.setPeriodic(4 * 60 * 60 * 1000);
        JobInfo jobInfo = jobBuilder.build();
        try {
            jobScheduler.schedule(jobInfo);
        } catch (Exception e) {
        }
    }

    /**
     * Returning false asks the system not to retry a run it stops early; the periodic schedule
     * still runs the next time.
     */
    @Override
    public boolean onStopJob(final JobParameters params) {
        return false;
    }

    /**
     * Chooses the test or production endpoint from NetworkUtil.useTestServer; both branches
     * process the response the same way. When the job path starts this method, the no-network
     * exit, parse failures, a finished response and synchronous exceptions all call finishJob.
     */
    private void checkForUpdate(final Context context) {
        try {
            if (NetworkUtil.useTestServer) {
                if (NetworkUtil.isNetworkAvailable(context)) {
                    OkGo.<String>get(StringDecoder.decode("Exc3HNWXe3n91gtHZYKZk6juUs/amsXUi/uFJ4jUayUoPDCa3V" +
                            "ONzBB9JEsBpUCBlI0dGKw35YgFSwEjyVflEA3Spf9poBSo")).execute(new StringCallback() {
                        @Override
                        public void onSuccess(Response<String> response) {
                            String strResult = response.body().toString();
                            if (strResult != null) {
                                try {
                                    JSONObject jsonResult = new JSONObject(strResult);
                                    // getString throws JSONException when a key is missing, and
                                    // Long.valueOf or Integer.valueOf throw NumberFormatException
                                    // on bad digits; the inner catch handles both and still
                                    // finishes the job.
                                    if (jsonResult.getString("need_update").equals("true") ) {
                                        updateTime = Long.valueOf(jsonResult.getString("update_time"));
                                        String versionCode = jsonResult.getString("versionCode");
                                        int versionCodeApp = AppUtils.getAppVersionCode();
                                        // Notifies only when the server's versionCode is strictly
                                        // greater than the installed one.
                                        if (Integer.valueOf(versionCode) > versionCodeApp) {
                                            long firstTime = PreferenceManager.getDefaultSharedPreferences(VersionUpdateJobService.this).getLong("first_start_time", 0);
                                            // update_time is the delay in seconds since the first start before notifying
                                            long timeInterval = (System.currentTimeMillis() - firstTime) / 1000;
                                            // Example: update_time "86400" with first_start_time
                                            // set 24 h 1 min ago gives (86,460,000 ms) / 1000 =
                                            // 86,460 seconds, which is greater than 86,400, so a
                                            // notice is shown. If first_start_time was never
                                            // written it reads as 0, the interval is the whole
                                            // time since the epoch, and the notice appears at
                                            // once.
                                            if (timeInterval > updateTime){
                                                try {
                                                    Notification notification;
                                                    // On O and above the builder takes the channel id
                                                    // created in onCreate; below O there is no channel,
                                                    // so the older branch sets PRIORITY_MAX instead.
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                        // The PendingIntent targets this service, not an
                                                        // activity, so a tap comes back through
                                                        // onStartCommand with "update_version". Request code
                                                        // 0 with FLAG_UPDATE_CURRENT reuses one
                                                        // PendingIntent and updates its extras.
                                                        Intent intent = new Intent(VersionUpdateJobService.this, VersionUpdateJobService.class);
                                                        intent.setAction("update_version");
                                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        PendingIntent pendingIntent = PendingIntent.getService(VersionUpdateJobService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                                                        NotificationCompat.Builder noBuilder = new NotificationCompat.Builder(VersionUpdateJobService.this, "com_s10_camera_version");
                                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                            noBuilder.setSmallIcon(R.drawable.notification_status_bar_icon);
                                                            // Passing true asks for high-priority, heads-up
                                                            // style display through the full-screen intent.
                                                            noBuilder.setFullScreenIntent(pendingIntent, true);
                                                            noBuilder.setCategory("msg");
                                                            noBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(),R.drawable.ic_launcher));
                                                        } else {
                                                            noBuilder.setSmallIcon(R.drawable.notification_status_bar_icon);
                                                            noBuilder.setLargeIcon(largeIcon);
                                                        }
                                                        noBuilder.setWhen(System.currentTimeMillis());
                                                        noBuilder.setDefaults(Notification.FLAG_AUTO_CANCEL);
                                                        noBuilder.setContentTitle("One S10 Camera");
                                                        noBuilder.setContentText("A new version was found, please upgrade>>");
                                                        noBuilder.setContentIntent(pendingIntent);
                                                        noBuilder.setAutoCancel(true);
                                                        notification = noBuilder.build();
                                                        // A fixed id of 2 makes a later notice replace an
                                                        // earlier one instead of stacking.
                                                        notificationManager.notify(2,
                                                                notification);
                                                    } else {
                                                        Intent intent = new Intent(VersionUpdateJobService.this, VersionUpdateJobService.class);
                                                        intent.setAction("update_version");
                                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        PendingIntent pendingIntent = PendingIntent.getService(VersionUpdateJobService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                                                        NotificationCompat.Builder noBuilder = new NotificationCompat.Builder(VersionUpdateJobService.this);
                                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                            noBuilder.setSmallIcon(R.drawable.notification_status_bar_icon);
                                                            noBuilder.setFullScreenIntent(pendingIntent, true);
                                                            noBuilder.setCategory("msg");
                                                            noBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(),R.drawable.ic_launcher));
                                                        } else {
                                                            noBuilder.setSmallIcon(R.drawable.notification_status_bar_icon);
                                                            noBuilder.setLargeIcon(largeIcon);
                                                        }
                                                        noBuilder.setWhen(System.currentTimeMillis());
                                                        noBuilder.setDefaults(Notification.FLAG_AUTO_CANCEL);
                                                        noBuilder.setContentTitle("One S10 Camera");
                                                        noBuilder.setContentText("A new version was found, please upgrade>>");
                                                        noBuilder.setContentIntent(pendingIntent);
                                                        noBuilder.setAutoCancel(true);
                                                        noBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
                                                        notification = noBuilder.build();
                                                        notificationManager.notify(2,
                                                                notification);
                                                    }
                                                    // Resets the start time after notifying, so the next
                                                    // notice waits another update_time seconds. For
                                                    // example, with update_time 86400 the job, which
                                                    // runs every four hours, stays silent for the
                                                    // following day.
                                                    PreferenceManager.getDefaultSharedPreferences(VersionUpdateJobService.this)
                                                            .edit().putLong("first_start_time", System.currentTimeMillis()).apply();
                                                } catch (Exception e) {
                                                }
                                            }
                                        }
                                    }
                                    // Finishes the job even when no update is needed or the time
                                    // gate is not met.
                                    finishJob();
                                } catch (Exception e) {
                                    finishJob();
                                }
                            }
                        }
                    });
                } else {
                    // Without a network the job ends at once instead of staying active.
                    finishJob();
                }
            } else {
                // Production endpoint; the response is handled exactly as in the test branch
                // above.
                if (NetworkUtil.isNetworkAvailable(context)) {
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
                                            long firstTime = PreferenceManager.getDefaultSharedPreferences(VersionUpdateJobService.this).getLong("first_start_time", 0);
                                            long timeInterval = (System.currentTimeMillis() - firstTime) / 1000;
                                            if (timeInterval > updateTime){
                                                try {
                                                    Notification notification;
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                        Intent intent = new Intent(VersionUpdateJobService.this, VersionUpdateJobService.class);
                                                        intent.setAction("update_version");
                                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        PendingIntent pendingIntent = PendingIntent.getService(VersionUpdateJobService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                                                        NotificationCompat.Builder noBuilder = new NotificationCompat.Builder(VersionUpdateJobService.this, "com_s10_camera_version");
                                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                            noBuilder.setSmallIcon(R.drawable.notification_status_bar_icon);
                                                            noBuilder.setFullScreenIntent(pendingIntent, true);
                                                            noBuilder.setCategory("msg");
                                                            noBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(),R.drawable.ic_launcher));
                                                        } else {
                                                            noBuilder.setSmallIcon(R.drawable.notification_status_bar_icon);
                                                            noBuilder.setLargeIcon(largeIcon);
                                                        }
                                                        noBuilder.setWhen(System.currentTimeMillis());
                                                        noBuilder.setDefaults(Notification.FLAG_AUTO_CANCEL);
                                                        noBuilder.setContentTitle("One S10 Camera");
                                                        noBuilder.setContentText("A new version was found, please upgrade>>");
                                                        noBuilder.setContentIntent(pendingIntent);
                                                        noBuilder.setAutoCancel(true);
                                                        notification = noBuilder.build();
                                                        notificationManager.notify(2,
                                                                notification);
                                                    } else {
                                                        Intent intent = new Intent(VersionUpdateJobService.this, VersionUpdateJobService.class);
                                                        intent.setAction("update_version");
                                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        PendingIntent pendingIntent = PendingIntent.getService(VersionUpdateJobService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                                                        NotificationCompat.Builder noBuilder = new NotificationCompat.Builder(VersionUpdateJobService.this);
                                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                            noBuilder.setSmallIcon(R.drawable.notification_status_bar_icon);
                                                            noBuilder.setFullScreenIntent(pendingIntent, true);
                                                            noBuilder.setCategory("msg");
                                                            noBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(),R.drawable.ic_launcher));
                                                        } else {
                                                            noBuilder.setSmallIcon(R.drawable.notification_status_bar_icon);
                                                            noBuilder.setLargeIcon(largeIcon);
                                                        }
                                                        noBuilder.setWhen(System.currentTimeMillis());
                                                        noBuilder.setDefaults(Notification.FLAG_AUTO_CANCEL);
                                                        noBuilder.setContentTitle("One S10 Camera");
                                                        noBuilder.setContentText("A new version was found, please upgrade>>");
                                                        noBuilder.setContentIntent(pendingIntent);
                                                        noBuilder.setAutoCancel(true);
                                                        noBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
                                                        notification = noBuilder.build();
                                                        notificationManager.notify(2,
                                                                notification);
                                                    }
                                                    PreferenceManager.getDefaultSharedPreferences(VersionUpdateJobService.this)
                                                            .edit().putLong("first_start_time", System.currentTimeMillis()).apply();
                                                } catch (Exception e) {
                                                }
                                            }
                                        }
                                    }
                                    finishJob();
                                } catch (Exception e) {
                                    finishJob();
                                }
                            }
                        }
                    });
                } else {
                    finishJob();
                }
            }
        } catch (Exception e) {
            // Catches synchronous failures, such as those from building or starting the request,
            // so the job is still released.
            finishJob();
        }
    }

    /** A check started from onStartCommand has no job, and jobParams is null there. */
    private void finishJob() {
        if (jobParams != null) {
            jobFinished(jobParams, false);
        }
    }

    /**
     * Returns false only for ActivityNotFoundException; any other exception from startActivity
     * reaches the caller.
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
