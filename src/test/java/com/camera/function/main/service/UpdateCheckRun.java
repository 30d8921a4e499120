package com.camera.function.main.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;

import update.UpdateServer;

/**
 * The start: runs both services under Robolectric as Android and the app start them, against the
 * update-server stand-in serving -Dupdate.json (stubs/update.json by default), and prints what they
 * did. It asserts nothing, and the default test run leaves it out. The tests use its helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckRun {

    /** The encoded endpoints of the services, the names of StringDecoder's settings. */
    static final String PRODUCTION = "g4nvYhFcqIhm8fRYcIYKUa/Y3LnXjCPNQbLxVdm8oQOd2rtOtjXD/hv5BvTZIxnCHUGio3MUdkngpiuVAnw0Oy0ZxLNK7pNJ";
    static final String TEST = "Exc3HNWXe3n91gtHZYKZk6juUs/amsXUi/uFJ4jUayUoPDCa3VONzBB9JEsBpUCBlI0dGKw35YgFSwEjyVflEA3Spf9poBSo";

    /** Serves json and points the production setting at its /production, the test one at /test. */
    static UpdateServer serve(Path json) throws IOException {
        UpdateServer server = new UpdateServer(json);
        // StringDecoder here returns the system property named by its argument, so each service
        // asks this server for the endpoint it decodes.
        System.setProperty(PRODUCTION, server.url("/production"));
        System.setProperty(TEST, server.url("/test"));
        return server;
    }

    /** Sets the device's clock to now: Robolectric's starts in 1970. */
    static void setDeviceClock() {
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
    }

    /** Waits up to five seconds for the answer to reach the main looper, then runs what is due there. */
    static void awaitAnswer() throws InterruptedException {
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        // This idle runs what is already due. The answer is posted from the request's own thread,
        // so the loop polls for it.
        mainLooper.idle();
        // It waits at most 100 × 50 ms = 5 s, and if no answer comes it returns without failing.
        for (int i = 0; i < 100 && mainLooper.isIdle(); i++) {
            Thread.sleep(50);
        }
        // This runs the posted answer, if any, so its notification is up before the caller looks.
        mainLooper.idle();
    }

    static JobInfo pendingJob() {
        // 0x0101 is the job id the tests assert. The result is null when no job with that id is
        // pending.
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class)).getPendingJob(0x0101);
    }

    /** As JobScheduler does: starts the job's service and runs the job. */
    static VersionUpdateJobService runJob(JobInfo job) {
        VersionUpdateJobService service = Robolectric.buildService(VersionUpdateJobService.class).create().get();
        // Only the id and extras are filled in. Every other field is null, zero or false.
        service.onStartJob(new JobParameters(
                null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null));
        return service;
    }

    /** As Android does: starts the service that the app or a tap asked for with the intent given. */
    static <T extends Service> ServiceController<T> startNext(Class<T> type) {
        // This takes the oldest queued start, so each call uses one up.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /** As a tap does: sends the content intent and cancels the notification. */
    static void tap(Notification notification) throws Exception {
        notification.contentIntent.send();
        // Sending a PendingIntent leaves the notification in place, hence the separate cancel of
        // id 2.
        notificationManager().cancel(2);
    }

    static NotificationManager notificationManager() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    static Notification notification2() {
        return shadowOf(notificationManager()).getNotification(2);
    }

    private static Notification printNotification2() {
        Notification notification = notification2();
        if (notification == null) {
            System.out.println("notification 2: none posted");
        } else {
            System.out.println("notification 2: \"" + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + "\" / \"" + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + "\" on channel " + notification.getChannelId());
        }
        return notification;
    }

    private static void printStartedActivity() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println("started activity: " + intent.getData() + " in package " + intent.getPackage());
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        setDeviceClock();
        // -Dupdate.json picks the answer file. Closing the server after the run frees its port.
        try (UpdateServer server = serve(Paths.get(System.getProperty("update.json", "stubs/update.json")))) {
            System.out.println("== VersionUpdateJobService");
            VersionUpdateJobService.scheduleJob(app);
            JobInfo job = pendingJob();
            System.out.println("pending job 0x" + Integer.toHexString(job.getId()) + ": every "
                    + job.getIntervalMillis() + " ms, persisted " + job.isPersisted());
            runJob(job);
            awaitAnswer();
            Notification notification = printNotification2();
            // Only a posted notification has a tap to follow. The tap restarts the job service
            // with the content intent, and that opens the store.
            if (notification != null) {
                tap(notification);
                startNext(VersionUpdateJobService.class);
                printStartedActivity();
            }

            System.out.println("== VersionUpdateService");
            VersionUpdateService.startVersionService(app);
            startNext(VersionUpdateService.class);
            awaitAnswer();
            printNotification2();
            System.out.println("-- four hours later");
            // This runs whatever falls due on the main looper in the next four hours, such as a
            // delayed recheck.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(4));
            printNotification2();
            System.out.println("requests: " + server.paths());
        }
    }
}
