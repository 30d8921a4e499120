/*
 * Drives VersionUpdateJobService and VersionUpdateService under Robolectric through
 * UpdateCheckRun's helpers, with an UpdateServer serving the JSON that serve writes to a temporary
 * file. Each test sets the answer, arranges the stored first start time, runs the scheduled job or
 * starts a service, waits with awaitAnswer for the answer to be handled on the main looper, then
 * checks notification 2, started activities, first_start_time and the paths the server recorded.
 * NetworkUtil.useTestServer and the endpoint system properties are static and outlive a test, so
 * tearDown resets the first and every serve overwrites the second.
 */
package com.camera.function.main.service;

import static com.camera.function.main.service.UpdateCheckRun.awaitAnswer;
import static com.camera.function.main.service.UpdateCheckRun.notification2;
import static com.camera.function.main.service.UpdateCheckRun.notificationManager;
import static com.camera.function.main.service.UpdateCheckRun.pendingJob;
import static com.camera.function.main.service.UpdateCheckRun.runJob;
import static com.camera.function.main.service.UpdateCheckRun.startNext;
import static com.camera.function.main.service.UpdateCheckRun.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.camera.function.main.util.NetworkUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystem;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import update.UpdateServer;

/**
 * The jobs of both services as Android and the app start them, against the update-server stand-in,
 * then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class VersionUpdateServicesTest {

    /**
     * Counts as an update: versionCode 2 is newer where 1 is not. The tests need update_time to
     * last more than thirty minutes and at most two hours, which 3600 as seconds (one hour) does.
     */
    private static final String NEWER = "{\"need_update\": \"true\", \"update_time\": \"3600\", \"versionCode\": \"2\"}";
    /**
     * With no store app installed, noStoreApp expects the https page for the same id instead of
     * this link.
     */
    private static final String STORE_APP = "market://details?id=com.camera.one.s10.camera";

    /**
     * Holds the answer files serve writes; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The tests write and check first_start_time here, the preferences the services keep it in.
     */
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Null until serve runs; tearDown closes it so no loopback server outlives its test.
     */
    private UpdateServer server;

    @Before
    public void setUp() {
        // Runs before each test so times derived from ShadowSystem.currentTimeMillis, such as two
        // hours back, compare with what the services store.
        UpdateCheckRun.setDeviceClock();
    }

    @After
    public void tearDown() {
        // Without this reset, a test that set it would send every later test to /test.
        NetworkUtil.useTestServer = false;
        if (server != null) {
            server.close();
        }
    }

    /**
     * One test may serve several answers in turn, so any earlier server is closed first. Each
     * answer gets its own file and a new server on a new port, and paths() then counts only
     * requests made since.
     */
    private void serve(String json) throws IOException {
        if (server != null) {
            server.close();
        }
        Path file = folder.newFile().toPath();
        Files.writeString(file, json);
        server = UpdateCheckRun.serve(file);
    }

    /** An app whose first start was recorded two hours ago. */
    private void startedTwoHoursAgo() {
        // Stamps the first start 2 * 60 * 60 * 1000 = 7,200,000 ms back, past NEWER's one hour, so
        // a check can post at once.
        preferences.edit().putBoolean("first_start_service", false)
                .putLong("first_start_time", ShadowSystem.currentTimeMillis() - 2 * 60 * 60 * 1000).apply();
    }

    /**
     * Runs the job JobScheduler now holds under 0x0101, as the platform would. The returned
     * service lets tests see whether jobFinished was called.
     */
    private VersionUpdateJobService runScheduledJob() {
        VersionUpdateJobService.scheduleJob(app);
        return runJob(pendingJob());
    }

    private void startVersionService() {
        VersionUpdateService.startVersionService(app);
        startNext(VersionUpdateService.class);
    }

    private static String title(Notification notification) {
        // Throws NullPointerException if the notification or its title is missing. Callers use it
        // only after one was posted.
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private void advanceClock(Duration duration) {
        // Moves the main looper's clock forward and runs what falls due, which is how
        // VersionUpdateService's four-hour recheck fires here.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /**
     * Scheduling twice must replace the job, not add a second one. The interval is 4 * 60 * 60 *
     * 1000 = 14,400,000 ms.
     */
    @Test
    public void scheduleJob_leavesOneFourHourlyPersistedJob() {
        VersionUpdateJobService.scheduleJob(app);
        VersionUpdateJobService.scheduleJob(app);

        List<JobInfo> jobs = app.getSystemService(JobScheduler.class).getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertEquals(0x0101, jobs.get(0).getId());
        assertEquals(4 * 60 * 60 * 1000, jobs.get(0).getIntervalMillis());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, jobs.get(0).getNetworkType());
        assertTrue(jobs.get(0).isPersisted());
    }

    /**
     * The job stays unfinished while the request is out. Once the answer is handled, notification
     * 2 has a tap intent back to the job service, and first_start_time becomes now.
     */
    @Test
    public void onStartJob_postsNotification2_andResetsFirstStartTime() throws Exception {
        serve(NEWER);
        VersionUpdateJobService service = runScheduledJob();
        assertFalse(shadowOf(service).getIsJobFinished());
        awaitAnswer();
        assertTrue(shadowOf(service).getIsJobFinished());

        Notification notification = notification2();
        assertEquals("com_s10_camera_version", notification.getChannelId());
        assertEquals("One S10 Camera", title(notification));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("update_version", tap.getAction());
        assertEquals(VersionUpdateJobService.class.getName(), tap.getComponent().getClassName());
        assertEquals(ShadowSystem.currentTimeMillis(), preferences.getLong("first_start_time", 0));
        assertEquals(Arrays.asList("/production"), server.paths());
    }

    /**
     * Two plain starts a minute apart. first_start_time keeps the first start's time, both starts
     * fetch, and with no job, jobFinished is never called.
     */
    @Test
    public void startCommand_recordsFirstStartTimeOnce_andChecks() throws Exception {
        serve(NEWER);
        long firstStart = ShadowSystem.currentTimeMillis();
        for (int start = 0; start < 2; start++) {
            app.startService(new Intent(app, VersionUpdateJobService.class).setAction("check"));
            VersionUpdateJobService service = startNext(VersionUpdateJobService.class).get();
            awaitAnswer();
            assertFalse("no job to finish", shadowOf(service).getIsJobFinished());
            advanceClock(Duration.ofMinutes(1));
        }

        assertEquals(firstStart, preferences.getLong("first_start_time", 0));
        assertEquals(2, server.paths().size());
    }

    @Test
    public void tapOnJobNotification_opensTheStoreApp() throws Exception {
        serve(NEWER);
        runScheduledJob();
        awaitAnswer();
        tap(notification2());
        startNext(VersionUpdateJobService.class);

        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(STORE_APP, store.getDataString());
        assertEquals("com.android.vending", store.getPackage());
    }

    /**
     * startVersionService only asks Android to start the service with action version; nothing runs
     * until startNext creates it.
     */
    @Test
    public void startVersionService_postsNotification2_onceTheDelayHasPassed() throws Exception {
        serve(NEWER);
        startedTwoHoursAgo();
        VersionUpdateService.startVersionService(app);
        assertEquals("version", shadowOf(app).peekNextStartedService().getAction());
        startNext(VersionUpdateService.class);
        awaitAnswer();

        assertEquals("One S10 Camera", title(notification2()));
    }

    @Test
    public void tapOnServiceNotification_opensTheStoreApp_andResetsFirstStartTime() throws Exception {
        serve(NEWER);
        startedTwoHoursAgo();
        startVersionService();
        awaitAnswer();
        tap(notification2());
        startNext(VersionUpdateService.class);

        assertEquals(STORE_APP, shadowOf(app).getNextStartedActivity().getDataString());
        assertEquals(ShadowSystem.currentTimeMillis(), preferences.getLong("first_start_time", 0));
    }

    /**
     * Destroying VersionUpdateService cancels notification 2, though the job service posted it,
     * and drops the pending recheck, so four hours on nothing reappears.
     */
    @Test
    public void onDestroy_dropsTheRecheck_andCancelsNotifications() throws Exception {
        serve(NEWER);
        runScheduledJob();
        awaitAnswer();
        assertNotNull(notification2());
        VersionUpdateService.startVersionService(app);
        ServiceController<VersionUpdateService> service = startNext(VersionUpdateService.class);
        awaitAnswer();
        service.destroy();

        assertNull(notification2());
        advanceClock(Duration.ofHours(4));
        assertNull(notification2());
    }

    /**
     * Each answer must be ignored: need_update false, a versionCode of 1 that isn't newer, no
     * versionCode, or text that isn't JSON. Each service still requests once and the job still
     * finishes.
     */
    @Test
    public void answersOfferingNoNewerVersion_orUnreadable_postNothing() throws Exception {
        startedTwoHoursAgo();
        for (String json : new String[] {
                "{\"need_update\": \"false\", \"update_time\": \"0\", \"versionCode\": \"2\"}",
                "{\"need_update\": \"true\", \"update_time\": \"0\", \"versionCode\": \"1\"}",
                "{\"need_update\": \"true\", \"update_time\": \"0\"}",
                "not json"}) {
            // A fresh server per answer, so the count of 2 covers this answer alone.
            serve(json);
            VersionUpdateJobService service = runScheduledJob();
            awaitAnswer();
            assertTrue(json, shadowOf(service).getIsJobFinished());
            startVersionService();
            awaitAnswer();

            assertEquals(json, 2, server.paths().size());
            assertNull(json, notification2());
        }
    }

    /**
     * Thirty minutes since first start is short of NEWER's hour, so neither check posts. Four
     * hours on, four and a half have passed and the recheck posts.
     */
    @Test
    public void delayNotPassed_postsNothing_untilTheRecheckFindsItPassed() throws Exception {
        serve(NEWER);
        preferences.edit().putLong("first_start_time", ShadowSystem.currentTimeMillis() - 30 * 60 * 1000).apply();
        runScheduledJob();
        awaitAnswer();
        assertNull(notification2());

        startVersionService();
        awaitAnswer();
        assertNull(notification2());
        advanceClock(Duration.ofHours(4));
        assertNotNull(notification2());
    }

    /**
     * With no active network, neither service requests, and the job finishes at once, before any
     * awaitAnswer.
     */
    @Test
    public void noNetwork_requestsNothing() throws Exception {
        serve(NEWER);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertTrue(shadowOf(runScheduledJob()).getIsJobFinished());
        startVersionService();
        awaitAnswer();

        assertTrue(server.paths().isEmpty());
        assertNull(notification2());
    }

    /**
     * Between the checks the notification is cancelled and the start is stamped again, because the
     * job's check resets first_start_time to now.
     */
    @Test
    public void useTestServer_fetchesTheTestEndpoint() throws Exception {
        NetworkUtil.useTestServer = true;
        serve(NEWER);
        startedTwoHoursAgo();
        runScheduledJob();
        awaitAnswer();
        assertNotNull(notification2());
        notificationManager().cancel(2);

        startedTwoHoursAgo();
        startVersionService();
        awaitAnswer();
        assertNotNull(notification2());
        assertEquals(Arrays.asList("/test", "/test"), server.paths());
    }

    @Test
    public void noStoreApp_opensTheWebPageWithNoPackage() {
        // With checkActivities on, startActivity throws when nothing resolves the intent. With
        // only a browser for https, both services must fall back to the web page with no package
        // set.
        shadowOf(app).checkActivities(true);
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);

        for (Class<? extends Service> type : Arrays.asList(VersionUpdateJobService.class, VersionUpdateService.class)) {
            // The action a notification tap sends, started directly here with no notification.
            app.startService(new Intent(app, type).setAction("update_version"));
            startNext(type);

            Intent page = shadowOf(app).getNextStartedActivity();
            assertEquals("https://play.google.com/store/apps/details?id=com.camera.one.s10.camera", page.getDataString());
            assertNull(page.getPackage());
        }
    }
}
