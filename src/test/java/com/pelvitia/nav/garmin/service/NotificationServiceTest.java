/*
 * Robolectric tests that feed navigation notifications to NotificationService and check which JSON
 * messages reach the selected watch through the in-memory ConnectIQ classes. setUp installs the
 * maps package, pairs and selects a connected watch that has the app, and runs two seconds of
 * main-looper time before the service is created. ConnectIQ posts its callbacks to the main
 * looper, so each test advances that looper with idle. Messages can be recorded on another thread,
 * so await polls in real time. ConnectIQ keeps all its state in static fields, and tearDown clears
 * it between tests.
 */
package com.pelvitia.nav.garmin.service;

import android.app.Notification;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.garmin.android.connectiq.ConnectIQ;
import com.garmin.android.connectiq.IQDevice;
import com.pelvitia.nav.garmin.NavGarminApplication;
import com.pelvitia.nav.garmin.R;
import com.pelvitia.nav.garmin.util.NavPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationServiceTest {
    public static final String MAPS = "com.google.android.apps.maps";
    static final long ID = 7L;
    /**
     * The message expected for post(turn_right_white): its values match the title passed by post
     * and the subtext set in sbn.
     */
    static final String TURN = "{\"orientation\":\"TURN_RIGHT\",\"distance\":\"250 m\",\"description\":\"Turn right onto Main St\","
            + "\"time\":\"12 min\",\"distance_total\":\"5.3 km\",\"eta\":\"10:05 AM\"}";
    final NavGarminApplication app = (NavGarminApplication) RuntimeEnvironment.getApplication();
    NotificationService service;

    @Before
    public void setUp() {
        installMaps(app);
        ConnectIQ.pairDevice(ID, "Forerunner", IQDevice.IQDeviceStatus.CONNECTED, true);
        NavPreferences.setDeviceId(app, ID);
        idle(2000);
        service = Robolectric.buildService(NotificationService.class).create().get();
    }

    @After
    public void tearDown() {
        ConnectIQ.reset();
    }

    public static void installMaps(Context context) {
        PackageInfo info = new PackageInfo();
        info.packageName = MAPS;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = MAPS;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    public static StatusBarNotification sbn(Context context, CharSequence title, Bitmap icon) {
        Notification n = new Notification.Builder(context, "nav").setContentTitle(title)
                .setSubText("12 min · 5.3 km · 10:05 AM").setLargeIcon(icon).build();
        n.flags |= Notification.FLAG_ONGOING_EVENT;
        // The package and opPkg are both MAPS, the id is 1, the tag is null, and the post time is
        // 0, under the test process's own uid and user.
        return new StatusBarNotification(MAPS, MAPS, 1, null, Process.myUid(), 0, 0, n, Process.myUserHandle(), 0);
    }

    public static String log(Context context) throws Exception {
        // Files.readAllBytes throws NoSuchFileException until something has been written to
        // log.txt.
        return new String(Files.readAllBytes(new File(context.getExternalCacheDir(), "log.txt").toPath()));
    }

    static void idle(long ms) {
        // Advances the paused main looper's clock by ms and runs every task due by then, including
        // the callbacks ConnectIQ has posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    void post(int icon) {
        service.onNotificationPosted(sbn(app, "250 m - Turn right onto Main St", BitmapFactory.decodeResource(app.getResources(), icon)));
    }

    /**
     * Returns at once when count is 0. Otherwise it waits up to 10 s for count messages, then
     * delivers any pending status callbacks. The exact-size assert means await(n) also proves no
     * extra message was sent.
     */
    static List<Object> await(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (ConnectIQ.getReceivedMessages(ID).size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        idle(0);
        List<Object> messages = ConnectIQ.getReceivedMessages(ID);
        assertEquals(count, messages.size());
        return messages;
    }

    void startWatch() {
        // Marks the watch app as running and posts ["ready"] to each registered app listener;
        // idle(0) delivers it.
        ConnectIQ.startWatchApp(ID);
        idle(0);
    }

    @Test
    public void turnReachesSelectedWatch() throws Exception {
        startWatch();
        post(R.drawable.turn_right_white);
        assertEquals(TURN, await(1).get(0));
    }

    @Test
    public void oneSendPerSecondOneUnansweredAndWatchdog() throws Exception {
        startWatch();
        post(R.drawable.turn_right_white);
        await(1);
        // 999 ms after the first send, a new post is expected to stay unsent.
        idle(999);
        post(R.drawable.turn_right_white);
        await(1);
        idle(1);
        // From here the watch stores messages but never answers them.
        ConnectIQ.setTransferStatus(ID, null);
        post(R.drawable.turn_right_white);
        await(2);
        idle(1000);
        // 1000 ms after the unanswered send, the test expects no further send.
        post(R.drawable.turn_right_white);
        await(2);
        // 1000 + 13900 ms after the unanswered send, ConnectIQ is still ready; at 15000 ms the
        // test expects it to stop.
        idle(13900);
        assertTrue(app.isConnectIQReady());
        idle(100);
        assertFalse(app.isConnectIQReady());
    }

    @Test
    public void serviceLostDuringSendDoesNotBlockLaterSends() throws Exception {
        startWatch();
        NavPreferences.setLogEnabled(app, true);
        // Holding the stand-in's lock makes the send thread reach sendMessage after the loss.
        synchronized (ConnectIQ.class) {
            post(R.drawable.turn_right_white);
            ConnectIQ.setServiceAvailable(false);
        }
        long end = System.currentTimeMillis() + 10000;
        // Polls for up to 10 s until the send thread has logged the unavailable-service error.
        while (!log(app).contains("Send error ConnectIQ service is unavailable") && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        ConnectIQ.setServiceAvailable(true);
        // Waits out the one-second spacing before the next send.
        idle(1000);
        post(R.drawable.turn_right_white);
        assertEquals(TURN, await(1).get(0));
    }

    @Test
    public void notReadyOrWatchAppNotRunningSendsNothing() throws Exception {
        // No watch app is running here, so nothing is expected to open or send.
        post(R.drawable.turn_right_white);
        idle(0);
        assertFalse(app.isWatchAppRunning());
        // openApplication calls startWatchApp, so the next post leaves the watch app running.
        NavPreferences.setOpenApp(app, true);
        post(R.drawable.turn_right_white);
        idle(0);
        assertTrue(app.isWatchAppRunning());
        app.stopConnectIQ();
        idle(0);
        post(R.drawable.turn_right_white);
        idle(0);
        assertTrue(app.isConnectIQReady());
        // Proves that none of the three posts reached the watch.
        await(0);
    }

    @Test
    public void departOpensWatchAppAndIsSent() throws Exception {
        startWatch();
        NavPreferences.setOpenApp(app, true);
        NavPreferences.setLogEnabled(app, true);
        post(R.drawable.depart_white);
        assertTrue(((String) await(1).get(0)).startsWith("{\"orientation\":\"DEPART\""));
        // The app is already running when openApplication is called, so it answers
        // APP_IS_ALREADY_RUNNING.
        assertTrue(log(app).contains("message status : APP_IS_ALREADY_RUNNING"));
    }

    @Test
    public void removalAfterTurnSendsArriveThenStops() throws Exception {
        startWatch();
        post(R.drawable.turn_right_white);
        await(1);
        // An empty title and a null icon are enough for a removal.
        service.onNotificationRemoved(sbn(app, "", null));
        idle(1000);
        assertEquals("{\"orientation\":\"ARRIVE\"}", await(2).get(1));
        assertFalse(app.isConnectIQReady());
    }

    @Test
    public void cancelIsResentSixTimesThenStops() throws Exception {
        startWatch();
        // Every later send is answered FAILURE_DURING_TRANSFER.
        ConnectIQ.setTransferStatus(ID, ConnectIQ.IQMessageStatus.FAILURE_DURING_TRANSFER);
        service.onNotificationRemoved(sbn(app, "", null));
        // Expects CANCEL once per second: the first send plus six resends, seven in all.
        for (int i = 1; i <= 7; i++) {
            idle(1000);
            assertEquals("{\"orientation\":\"CANCEL\"}", await(i).get(i - 1));
        }
        assertFalse(app.isConnectIQReady());
        assertTrue(NavPreferences.isFailureDuringTransfer(app));
        idle(2000);
        // Two more seconds bring no eighth message.
        await(7);
    }
}
