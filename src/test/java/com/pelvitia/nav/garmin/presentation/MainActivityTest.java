/*
 * Drives MainActivity in landscape from its manifest launch intent. Each test stages the phone
 * first: paired watches through ConnectIQ's static calls, the companion package and the
 * enabled-listener setting through shadows, and optionally a running NotificationService in
 * ActivityManager. It then starts the activity, idles the main looper and checks rows, icons,
 * dialogs and fired intents. Alerts are DialogFragments tagged AlertDialogFragment, except the
 * missing-package one, which is a platform AlertDialog. ConnectIQ.reset after each test clears
 * what its static calls set up.
 */
package com.pelvitia.nav.garmin.presentation;

import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.garmin.android.connectiq.ConnectIQ;
import com.garmin.android.connectiq.IQDevice.IQDeviceStatus;
import com.pelvitia.nav.garmin.NavGarminApplication;
import com.pelvitia.nav.garmin.R;
import com.pelvitia.nav.garmin.presentation.device.DeviceAdapter;
import com.pelvitia.nav.garmin.service.NotificationService;
import com.pelvitia.nav.garmin.util.NavPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen, started through the manifest's launcher. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class MainActivityTest {

    /**
     * Package of the companion app; whether it is installed decides if the missing-package dialog
     * appears on start.
     */
    private static final String GARMIN_CONNECT = "com.garmin.android.apps.connectmobile";
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        ConnectIQ.reset();
    }

    /**
     * Installs that package and writes the secure setting that lists enabled notification
     * listeners as colon-separated flattened component names; null leaves no listener enabled.
     */
    private void installGarminConnect(String enabledListeners) {
        PackageInfo info = new PackageInfo();
        info.packageName = GARMIN_CONNECT;
        shadowOf(app.getPackageManager()).installPackage(info);
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", enabledListeners);
    }

    /**
     * The package/class form that the setting uses for NotificationService.
     */
    private String ourListener() {
        return new ComponentName(app, NotificationService.class).flattenToString();
    }

    /**
     * Makes ActivityManager report NotificationService as running; without this, rows show
     * ic_service_off and a tap raises the service alert.
     */
    private void listenerServiceRunning() {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, NotificationService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(info));
    }

    /**
     * Also pins that the manifest launcher is MainActivity, then creates and resumes it and idles
     * the looper.
     */
    private ActivityController<MainActivity> start() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        idle();
        return controller;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * findViewByPosition returns null for a row that is not laid out, so callers ask only for rows
     * on screen.
     */
    private static View row(MainActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        return list.getLayoutManager().findViewByPosition(position);
    }

    /**
     * Returns the resource id the drawable came from, or 0 for a hidden icon, so a hidden icon
     * compares equal to 0.
     */
    private static int icon(View row, int id) {
        ImageView view = row.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? shadowOf(view.getDrawable()).getCreatedFromResId() : 0;
    }

    /**
     * Returns null when no alert fragment exists or its dialog is gone, which lets tests assert
     * that an alert was dismissed.
     */
    private static AlertDialog alert(MainActivity activity) {
        idle();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("AlertDialogFragment");
        return fragment == null || fragment.getDialog() == null ? null : (AlertDialog) fragment.getDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void answer(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void startsWithConnectIqInitialised() throws Exception {
        // With the package present and our listener enabled, no dialog interrupts start, and the
        // SDK reports ready once start-up has idled.
        installGarminConnect(ourListener());
        MainActivity activity = start().get();
        assertTrue(((NavGarminApplication) activity.getApplication()).isConnectIQReady());
        assertEquals("Version 1.10.4", ((TextView) activity.findViewById(R.id.version_name)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.open_app).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.force_send_message).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.problem).getVisibility());
    }

    @Test
    public void listsWatchesWithTheirIconsQueryingOneAtATime() throws Exception {
        installGarminConnect(ourListener());
        ConnectIQ.pairDevice(1L, "Forerunner", IQDeviceStatus.CONNECTED, true);
        ConnectIQ.pairDevice(2L, "", IQDeviceStatus.NOT_CONNECTED, true);
        ConnectIQ.pairDevice(3L, "Venu", IQDeviceStatus.UNKNOWN, false);
        MainActivity activity = start().get();
        // A watch with an empty name is listed by its id, so it shows as 2.
        String[] names = {"Forerunner", "2", "Venu"};
        // Bluetooth icon per status: CONNECTED, NOT_CONNECTED and UNKNOWN each get their own
        // drawable.
        int[] bluetooth = {R.drawable.ic_bluetooth_connected_black_24dp, R.drawable.ic_bluetooth_disabled_black_24dp,
                R.drawable.ic_bluetooth_black_24dp};
        // Watch-app icon: ic_watch when flagged true, ic_watch_off when flagged false, and hidden
        // (0) for the watch that is not connected.
        int[] watchApp = {R.drawable.ic_watch, 0, R.drawable.ic_watch_off};
        for (int i = 0; i < 3; i++) {
            View row = row(activity, i);
            assertEquals(names[i], ((TextView) row.findViewById(R.id.name)).getText().toString());
            assertEquals(bluetooth[i], icon(row, R.id.status_bluetooth));
            assertEquals(watchApp[i], icon(row, R.id.status_iq));
            assertEquals(R.drawable.ic_service_off, icon(row, R.id.status_service));
        }
        // With three watches none is chosen, so the stored id stays -1.
        assertEquals(-1L, (long) NavPreferences.getDeviceId(app));
    }

    @Test
    public void loneWatchIsSelectedAndNoWatchShowsTheInstallButton() throws Exception {
        installGarminConnect(ourListener());
        ConnectIQ.pairDevice(7L, "Fenix", IQDeviceStatus.CONNECTED, true);
        start();
        // A lone watch is selected without a tap.
        assertEquals(7L, (long) NavPreferences.getDeviceId(app));
        // Reset drops the pairings and the restart that follows reinitialises the SDK, so the next
        // start finds no watches.
        ConnectIQ.reset();
        ((NavGarminApplication) app).restartConnectIQ();
        MainActivity empty = start().get();
        assertEquals(app.getString(R.string.empty_devices), ((TextView) empty.findViewById(R.id.empty)).getText().toString());
        assertEquals(View.VISIBLE, empty.findViewById(R.id.install_app).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.recycler_view).getVisibility());
        empty.findViewById(R.id.install_app).performClick();
        // The install button opens the store page for the IQApp id that NavGarminApplication
        // holds.
        assertEquals("YOUR_CONNECTIQ_APP_ID", ConnectIQ.getOpenedStoreAppId());
    }

    @Test
    public void tappingReadyWatchSelectsAndHighlightsIt() throws Exception {
        installGarminConnect(ourListener());
        // The service must be running for a row to show ic_app_good and for a tap to select the
        // watch rather than raise an alert.
        listenerServiceRunning();
        ConnectIQ.pairDevice(1L, "Forerunner", IQDeviceStatus.CONNECTED, true);
        ConnectIQ.pairDevice(2L, "Venu", IQDeviceStatus.CONNECTED, true);
        MainActivity activity = start().get();
        assertEquals(R.drawable.ic_app_good, icon(row(activity, 1), R.id.status));
        row(activity, 1).performClick();
        idle();
        assertEquals(2L, (long) NavPreferences.getDeviceId(app));
        int primary = ContextCompat.getColor(app, R.color.colorPrimary);
        // Only the selected card takes the primary colour; the other stays white, 0xFFFFFFFF.
        assertEquals(primary, ((CardView) row(activity, 1)).getCardBackgroundColor().getDefaultColor());
        assertEquals(0xFFFFFFFF, ((CardView) row(activity, 0)).getCardBackgroundColor().getDefaultColor());
    }

    @Test
    public void failingWatchOpensItsAlertAndPositiveAnswerFixesIt() throws Exception {
        installGarminConnect(ourListener());
        // One fault per row: flagged false, not connected, and a service that is not running
        // because listenerServiceRunning is never called here.
        ConnectIQ.pairDevice(1L, "NoApp", IQDeviceStatus.CONNECTED, false);
        ConnectIQ.pairDevice(2L, "Off", IQDeviceStatus.NOT_CONNECTED, true);
        ConnectIQ.pairDevice(3L, "NoService", IQDeviceStatus.CONNECTED, true);
        MainActivity activity = start().get();

        row(activity, 0).performClick();
        AlertDialog dialog = alert(activity);
        assertEquals(app.getString(R.string.alert_install), message(dialog));
        answer(dialog, DialogInterface.BUTTON_POSITIVE);
        // The positive answer opens the store for the app id.
        assertEquals("YOUR_CONNECTIQ_APP_ID", ConnectIQ.getOpenedStoreAppId());

        row(activity, 1).performClick();
        dialog = alert(activity);
        assertEquals(app.getString(R.string.alert_bluetooth), message(dialog));
        answer(dialog, DialogInterface.BUTTON_POSITIVE);
        // The positive answer asks the system to turn Bluetooth on.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, nextStarted().getAction());
        ConnectIQ.pairDevice(4L, "New", IQDeviceStatus.CONNECTED, true);
        // Running the looper five seconds ahead fires the tasks due in that span; afterwards the
        // list holds the new watch, four in all.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(4, ((RecyclerView) activity.findViewById(R.id.recycler_view)).getAdapter().getItemCount());

        row(activity, 2).performClick();
        dialog = alert(activity);
        assertEquals(app.getString(R.string.alert_service), message(dialog));
        answer(dialog, DialogInterface.BUTTON_POSITIVE);
        // The service fix enables the NotificationService component.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, NotificationService.class)));
    }

    @Test
    public void negativeAnswerOnlyClosesTheAlert() throws Exception {
        installGarminConnect(ourListener());
        ConnectIQ.pairDevice(1L, "NoApp", IQDeviceStatus.CONNECTED, false);
        MainActivity activity = start().get();
        row(activity, 0).performClick();
        // A negative answer only dismisses: no store page opens and no activity starts.
        answer(alert(activity), DialogInterface.BUTTON_NEGATIVE);
        assertNull(alert(activity));
        assertNull(ConnectIQ.getOpenedStoreAppId());
        assertNull(nextStarted());
    }

    @Test
    public void unavailableServiceShowsRestartWhichBringsTheListBack() throws Exception {
        installGarminConnect(ourListener());
        ConnectIQ.pairDevice(1L, "Forerunner", IQDeviceStatus.CONNECTED, true);
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        ConnectIQ.setServiceAvailable(false);
        // With the service gone, pause and resume reload the screen and show the unavailable text
        // and restart button in place of the list.
        controller.pause().resume();
        idle();
        assertEquals(app.getString(R.string.service_unavailable), ((TextView) activity.findViewById(R.id.empty)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.restart_IQ).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.recycler_view).getVisibility());
        ConnectIQ.setServiceAvailable(true);
        // Restarting once the service is back hides the button and brings the list and its row
        // back.
        activity.findViewById(R.id.restart_IQ).performClick();
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.restart_IQ).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recycler_view).getVisibility());
        assertEquals("Forerunner", ((TextView) row(activity, 0).findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void statusChangeRedrawsTheRow() throws Exception {
        installGarminConnect(ourListener());
        listenerServiceRunning();
        ConnectIQ.pairDevice(1L, "Forerunner", IQDeviceStatus.CONNECTED, true);
        MainActivity activity = start().get();
        // A status event alone redraws the row's Bluetooth icon.
        ConnectIQ.setDeviceStatus(1L, IQDeviceStatus.NOT_CONNECTED);
        idle();
        assertEquals(R.drawable.ic_bluetooth_disabled_black_24dp, icon(row(activity, 0), R.id.status_bluetooth));
        // Connected and lost again before the app-info answer to the connected bind comes back.
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        DeviceAdapter adapter = (DeviceAdapter) list.getAdapter();
        adapter.updateDeviceStatus(adapter.getDevices().get(0), IQDeviceStatus.CONNECTED);
        // Forces the list to bind the CONNECTED state before the second update arrives.
        layout(list);
        adapter.updateDeviceStatus(adapter.getDevices().get(0), IQDeviceStatus.NOT_CONNECTED);
        layout(list);
        idle();
        // After idling the row shows ic_app_fail, so the answer to the connected bind does not
        // override the later NOT_CONNECTED state.
        assertEquals(R.drawable.ic_app_fail, icon(row(activity, 0), R.id.status));
    }

    /**
     * Measuring and laying out at the current size with EXACTLY specs makes the RecyclerView bind
     * pending changes at once, without waiting for a frame.
     */
    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }

    @Test
    public void missingGarminConnectLinksToItsStorePage() throws Exception {
        start();
        // With the package absent, the app shows a platform AlertDialog rather than the fragment,
        // so ShadowAlertDialog is used to read it.
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.garmin_connect_missing), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive answer opens a store URI that ends in id= followed by the package name.
        assertTrue(nextStarted().getData().toString().endsWith("id=" + GARMIN_CONNECT));
    }

    @Test
    public void listenerAccessAlertShowsUnlessOurListenerIsEnabled() throws Exception {
        // Setting value per round: unset, another listener only, and another plus ours joined by a
        // colon; only the last one lists ours, so only it skips the alert.
        String[] settings = {null, "a.b/a.b.Svc", "a.b/a.b.Svc:" + ourListener()};
        boolean[] alertShown = {true, true, false};
        for (int i = 0; i < settings.length; i++) {
            installGarminConnect(settings[i]);
            ActivityController<MainActivity> controller = start();
            AlertDialog dialog = alert(controller.get());
            assertEquals(settings[i], alertShown[i], dialog != null);
            if (dialog != null) {
                assertEquals(app.getString(R.string.notification_listener_service_explanation), message(dialog));
                answer(dialog, DialogInterface.BUTTON_POSITIVE);
                assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, nextStarted().getAction());
            }
            // Full teardown, so the next round starts a fresh activity under the new setting.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void transferFailureAlertShowsOnResumeUntilOk() throws Exception {
        installGarminConnect(ourListener());
        // A stored transfer failure shows its alert on start until it is acknowledged.
        NavPreferences.setFailureDuringTransfer(app, true);
        ActivityController<MainActivity> controller = start();
        AlertDialog dialog = alert(controller.get());
        assertEquals(app.getString(R.string.alert_failure_during_transfer), message(dialog));
        answer(dialog, DialogInterface.BUTTON_POSITIVE);
        assertFalse(NavPreferences.isFailureDuringTransfer(app));
        // OK cleared the flag, so resuming shows no alert.
        controller.pause().resume();
        assertNull(alert(controller.get()));
    }

    @Test
    public void openAppSettingIsKeptAndProblemButtonOpensInfoScreen() throws Exception {
        installGarminConnect(ourListener());
        ActivityController<MainActivity> controller = start();
        controller.get().findViewById(R.id.open_app).performClick();
        assertTrue(NavPreferences.isOpenApp(app));
        // Recreating proves the checkbox takes its state from the stored setting, not only from
        // the old view.
        controller.recreate();
        assertTrue(((CheckBox) controller.get().findViewById(R.id.open_app)).isChecked());
        controller.get().findViewById(R.id.problem).performClick();
        assertEquals(InfoActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
