/*
 * Runs the main screen: it lists the watches known to the ConnectIQ SDK, lets the user pick one
 * and toggle saved preferences, and leads them through setup problems with AlertDialogFragment
 * dialogs. On resume it registers an SdkListener with the application; that listener's ready
 * callback calls loadDevices, and its shutdown callback shows the service-unavailable view.
 * onPause removes pending handler messages, unregisters device events and clears the listener, so
 * these calls pair up across each resume and pause cycle. Device adapter actions open dialogs,
 * whose answers come back through onAlertResult.
 */
package com.pelvitia.nav.garmin.presentation;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garmin.android.connectiq.ConnectIQ;
import com.garmin.android.connectiq.IQDevice;
import com.garmin.android.connectiq.exception.InvalidStateException;
import com.garmin.android.connectiq.exception.ServiceUnavailableException;
import com.pelvitia.nav.garmin.NavGarminApplication;
import com.pelvitia.nav.garmin.R;
import com.pelvitia.nav.garmin.listener.SdkListener;
import com.pelvitia.nav.garmin.presentation.device.DeviceAdapter;
import com.pelvitia.nav.garmin.util.LogUtil;
import com.pelvitia.nav.garmin.util.NavPreferences;
import com.pelvitia.nav.garmin.service.NotificationService;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Implements OnAlertResultListener because AlertDialogFragment delivers its button results to
 * getActivity(), and only when the activity implements this interface.
 */
public class MainActivity extends AppCompatActivity implements AlertDialogFragment.OnAlertResultListener {

    private Button restartButton;
    private Button installButton;
    private DeviceAdapter deviceAdapter;
    private RecyclerView deviceList;
    private TextView emptyText;

    /**
     * The handler holds the activity only through a weak reference, so a delayed message still in
     * the queue does not keep a finished activity alive.
     */
    private final MainHandler handler = new MainHandler(this);
    /**
     * Runs once after the list lays out following setDevices. It removes itself first, so later
     * layout passes don't run it again, and loadDevices adds it back on each reload.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            deviceList.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
            if (deviceList.getLayoutManager() != null) {
                // Over-scroll only when the last item is not completely visible
                boolean canScroll =
                        (((LinearLayoutManager) deviceList.getLayoutManager()).findLastCompletelyVisibleItemPosition() < deviceAdapter.getItemCount() - 1);
                // Worked example: with 3 devices and only position 1 fully visible, 1 < 2, so
                // over-scroll is on. With all 3 fully visible the last position is 2, which is not
                // below 2, so it is off. With no items both sides are -1, so it is off.
                deviceList.setOverScrollMode(canScroll
                        ? RecyclerView.OVER_SCROLL_ALWAYS
                        : RecyclerView.OVER_SCROLL_NEVER);
            }
        }
    };

    private void showBluetoothAlert() {
        if (getFragmentManager() != null) {
            AlertDialogFragment alert =
                    AlertDialogFragment.newInstanceWithButtons(AlertDialogFragment.REQUEST_CODE_REQUEST_BLUETOOTH,
                            R.string.alert_bluetooth,
                            android.R.string.yes,
                            android.R.string.no);
            // Every alert is shown under the same tag, which is how dismissAlertDialog finds it.
            // If two alerts are shown at once, findFragmentByTag returns only one of them.
            alert.show(getSupportFragmentManager(), "AlertDialogFragment");
        }
    }

    private void showTransferFailureAlert() {
        if (getFragmentManager() != null) {
            AlertDialogFragment alert =
                    AlertDialogFragment.newInstanceWithPositiveButton(AlertDialogFragment.REQUEST_CODE_TRANSFER_FAILED,
                            R.string.alert_failure_during_transfer,
                            android.R.string.ok);
            alert.show(getSupportFragmentManager(), "AlertDialogFragment");
        }
    }

    private void showInstallAlert() {
        if (getFragmentManager() != null) {
            AlertDialogFragment alert =
                    AlertDialogFragment.newInstanceWithButtons(AlertDialogFragment.REQUEST_CODE_INSTALL_APP,
                            R.string.alert_install,
                            android.R.string.yes,
                            android.R.string.no);
            alert.show(getSupportFragmentManager(), "AlertDialogFragment");
        }
    }

    private void showNotificationListenerAlert() {
        if (getFragmentManager() != null) {
            AlertDialogFragment alert =
                    AlertDialogFragment.newInstanceWithTitle(AlertDialogFragment.REQUEST_CODE_NOTIFICATION_LISTENER,
                            R.string.notification_listener_service,
                            R.string.notification_listener_service_explanation,
                            android.R.string.yes,
                            android.R.string.no);
            alert.show(getSupportFragmentManager(), "AlertDialogFragment");
        }
    }

    private void showServiceAlert() {
        if (getFragmentManager() != null) {
            AlertDialogFragment alert =
                    AlertDialogFragment.newInstanceWithButtons(AlertDialogFragment.REQUEST_CODE_ALERT_SERVICE,
                            R.string.alert_service,
                            android.R.string.yes,
                            android.R.string.no);
            alert.show(getSupportFragmentManager(), "AlertDialogFragment");
        }
    }

    /**
     * Dismisses whichever fragment holds the shared alert tag. It does nothing if no fragment has
     * that tag or if the fragment is not a DialogFragment.
     */
    private void dismissAlertDialog() {
        if (getSupportFragmentManager() != null) {
            Fragment alert = getSupportFragmentManager().findFragmentByTag("AlertDialogFragment");
            if (alert instanceof DialogFragment) {
                ((DialogFragment) alert).dismiss();
            }
        }
    }

    /**
     * Only message 5 is handled. requestBluetooth and restartNotificationService post it, onPause
     * removes it, and handling it registers the SDK listener again.
     */
    private void handleDelayedMessage(Message msg) {
        if (msg.what == 5) {
            registerSdkListener();
        }
    }

    /**
     * Replaces whatever SdkListener the application currently holds. onSdkReady reloads the device
     * list and onSdkShutdown switches to the restart view. Called from onResume and from the
     * delayed handler message.
     */
    private void registerSdkListener() {
        ((NavGarminApplication) getApplication()).setSdkListener(new SdkListener() {
            @Override
            public void onSdkShutdown() {
                LogUtil.writeLog(MainActivity.this, "MainActivity", "onSdkShutdown listener");
                showServiceUnavailable();
            }

            @Override
            public void onSdkReady() {
                LogUtil.writeLog(MainActivity.this, "MainActivity", "onSdkReady listener");
                loadDevices();
            }
        });
    }

    /**
     * FAIL_INSTALL, FAIL_BLUETOOTH and FAIL_SERVICE each open the matching alert, whose positive
     * answer is handled in onAlertResult. SELECTED saves the device identifier as the chosen
     * watch. Any other action is only logged.
     */
    private final DeviceAdapter.DeviceActionListener selectionListener
            = new DeviceAdapter.DeviceActionListener() {
        @Override
        public void onAction(IQDevice device, DeviceAdapter.DeviceAction action) {
            LogUtil.logMessage(MainActivity.this, "" + action);
            switch (action) {
                case FAIL_INSTALL:
                    showInstallAlert();
                    break;
                case FAIL_BLUETOOTH:
                    showBluetoothAlert();
                    break;
                case FAIL_SERVICE:
                    showServiceAlert();
                    break;
                case SELECTED:
                    NavPreferences.setDeviceId(MainActivity.this, device.getDeviceIdentifier());
                    break;
            }
        }
    };

    /**
     * Reads the secure setting that lists enabled notification listeners as flattened component
     * names separated by ':'. It returns true as soon as one of them belongs to this package. For
     * example, "a/.X:b/.Y" splits into two names and matches when either package equals
     * getPackageName(). A null or empty setting, or entries that fail to parse, give false.
     */
    private boolean isNotificationListenerEnabled() {
        String pkgName = getPackageName();
        final String flat = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
        if (!TextUtils.isEmpty(flat)) {
            final String[] names = flat.split(":");
            for (String name : names) {
                final ComponentName cn = ComponentName.unflattenFromString(name);
                if (cn != null) {
                    if (TextUtils.equals(pkgName, cn.getPackageName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Forwards each status change to the adapter. It is registered for every device in loadDevices
     * and unregistered in onPause.
     */
    private final ConnectIQ.IQDeviceEventListener deviceEventListener = new ConnectIQ.IQDeviceEventListener() {
        @Override
        public void onDeviceStatusChanged(IQDevice iqDevice, IQDevice.IQDeviceStatus iqDeviceStatus) {
            deviceAdapter.updateDeviceStatus(iqDevice, iqDeviceStatus);
        }
    };

    /**
     * Fetches the known devices from the application's ConnectIQ instance and switches the screen
     * between the device list and the empty state. A null list leaves the views unchanged and
     * registers nothing.
     */
    private void loadDevices() {
        LogUtil.writeLog(MainActivity.this, "MainActivity", "loadDevices");
        try {
            final List<IQDevice> devices = ((NavGarminApplication) getApplication()).getConnectIQ().getKnownDevices();
            if (devices != null) {
                if (devices.size() > 0) {
                    emptyText.setVisibility(View.GONE);
                    restartButton.setVisibility(View.GONE);
                    installButton.setVisibility(View.GONE);
                    deviceList.setVisibility(View.VISIBLE);
                } else {
                    installButton.setVisibility(View.VISIBLE);
                    restartButton.setVisibility(View.GONE);
                    emptyText.setVisibility(View.VISIBLE);
                    emptyText.setText(R.string.empty_devices);
                    deviceList.setVisibility(View.GONE);
                }
                // With exactly one device, that device is saved as the chosen one without waiting
                // for a tap. With two or more, the choice comes from the SELECTED action.
                if (devices.size() == 1) {
                    NavPreferences.setDeviceId(MainActivity.this, devices.get(0).getDeviceIdentifier());
                }
                deviceAdapter.setDevices(devices);
                // The one-shot layout listener is added again on every load, so over-scroll is
                // worked out again once the new items are laid out.
                deviceList.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
                for (IQDevice device : devices) {
                    ((NavGarminApplication) getApplication()).getConnectIQ().registerForDeviceEvents(device,
                            deviceEventListener);
                }
            }
        } catch (InvalidStateException e) {
            LogUtil.logThrowable(MainActivity.this, "MainActivity",  "Devices error ConnectIQ is not in a valid state", e);
        } catch (ServiceUnavailableException e) {
            LogUtil.logThrowable(MainActivity.this, "MainActivity",  "Devices error ConnectIQ service is unavailable.   Is Garmin Connect Mobile installed and running?", e);
            // Only the unavailable-service case switches to the restart view; an invalid state is
            // just logged and the screen stays as it was.
            showServiceUnavailable();
        }
    }

    /**
     * Does nothing unless the application reports ConnectIQ as ready. An invalid state restarts
     * ConnectIQ, while an unavailable service is only logged.
     */
    private void openStore() {
        LogUtil.writeLog(MainActivity.this, "MainActivity", "open store");
        if (((NavGarminApplication) getApplication()).isConnectIQReady()) {
            try {
                ((NavGarminApplication) getApplication()).getConnectIQ().openStore("YOUR_CONNECTIQ_APP_ID");
            } catch (InvalidStateException e) {
                LogUtil.logThrowable(MainActivity.this, "MainActivity", "openStore error ConnectIQ is not in a valid state", e);
                ((NavGarminApplication) getApplication()).restartConnectIQ();
            } catch (ServiceUnavailableException e) {
                LogUtil.logThrowable(MainActivity.this, "MainActivity", "ConnectIQ error service is unavailable.   Is Garmin Connect Mobile installed and running?", e);
            }
        }
    }

    @Override
    public void onAlertResult(int requestCode, int result) {
        // The tagged dialog is dismissed before any action runs; a negative or neutral answer then
        // leads to nothing more.
        dismissAlertDialog();
        // 1 is the positive button
        if (result == 1) {
            switch (requestCode) {
                case AlertDialogFragment.REQUEST_CODE_REQUEST_BLUETOOTH:
                    requestBluetooth();
                    break;
                case AlertDialogFragment.REQUEST_CODE_ALERT_SERVICE:
                    restartNotificationService();
                    break;
                case AlertDialogFragment.REQUEST_CODE_INSTALL_APP:
                    openStore();
                    break;
                case AlertDialogFragment.REQUEST_CODE_NOTIFICATION_LISTENER:
                    LogUtil.writeLog(this, "MainActivity", "permission");
                    startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
                    break;
                case AlertDialogFragment.REQUEST_CODE_TRANSFER_FAILED:
                    // Clears the stored failure flag so that onResume stops showing the
                    // transfer-failure alert.
                    NavPreferences.setFailureDuringTransfer(this, false);
                    break;
            }
        }
    }

    /**
     * Opens the system prompt to turn on Bluetooth, then posts message 5 so the SDK listener is
     * registered again 5000 ms later. If the activity pauses first, onPause removes that message.
     */
    private void requestBluetooth() {
        LogUtil.writeLog(MainActivity.this, "MainActivity", "request bluetooth");
        startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
        handler.sendEmptyMessageDelayed(5, 5000);
    }

    /**
     * Disables and then re-enables the NotificationService component; DONT_KILL_APP keeps this
     * app's process running through both changes. Message 5 then registers the SDK listener again
     * after 5 seconds.
     */
    private void restartNotificationService() {
        LogUtil.writeLog(MainActivity.this, "MainActivity", "restart Service");
        final PackageManager pm = getPackageManager();
        pm.setComponentEnabledSetting(new ComponentName(this, NotificationService.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(new ComponentName(this, NotificationService.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        handler.sendEmptyMessageDelayed(5, 5000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        deviceAdapter = new DeviceAdapter(selectionListener);
        deviceList = findViewById(R.id.recycler_view);
        // Portrait gets a horizontal list and landscape a vertical one. The orientation is read
        // only here, so the list follows the configuration the activity was created in.
        deviceList.setLayoutManager(new LinearLayoutManager(this,
                getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                        ? LinearLayoutManager.HORIZONTAL
                        : LinearLayoutManager.VERTICAL,
                false));
        deviceList.setNestedScrollingEnabled(false);
        deviceList.setAdapter(deviceAdapter);
        emptyText = findViewById(R.id.empty);

        ((TextView) findViewById(R.id.version_name)).setText(getString(R.string.version_name, "1.10.4"));

        restartButton = findViewById(R.id.restart_IQ);
        restartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.writeLog(MainActivity.this, "MainActivity", "Click Restart Connect IQ");
                ((NavGarminApplication) getApplication()).restartConnectIQ();
            }
        });
        installButton = findViewById(R.id.install_app);
        installButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStore();
            }
        });
        // The force-send checkbox is hidden, but it is still loaded from and saved to its
        // preference.
        final CheckBox forceSend = findViewById(R.id.force_send_message);
        forceSend.setVisibility(View.GONE);
        forceSend.setChecked(NavPreferences.isForceSend(getApplicationContext()));
        forceSend.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                NavPreferences.setForceSend(getApplicationContext(), isChecked);
            }
        });

        final CheckBox openApp = findViewById(R.id.open_app);
        openApp.setChecked(NavPreferences.isOpenApp(getApplicationContext()));
        openApp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                NavPreferences.setOpenApp(getApplicationContext(), isChecked);
            }
        });

        Button problemButton = findViewById(R.id.problem);
        problemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.writeLog(MainActivity.this, "MainActivity", "problem click");
                startActivity(new Intent(MainActivity.this, InfoActivity.class));
            }
        });

        // getPackageInfo only checks whether the companion package is installed. If it is, the
        // notification-listener alert appears when this app lacks listener access. If it is
        // missing, NameNotFoundException leads to a plain dialog whose positive button opens the
        // package's store page.
        try {
            getPackageManager().getPackageInfo("com.garmin.android.apps.connectmobile",
                    PackageManager.GET_META_DATA);
            if (!isNotificationListenerEnabled()) {
                showNotificationListenerAlert();
            }
        } catch (PackageManager.NameNotFoundException e) {
            // This is a platform AlertDialog, not an AlertDialogFragment, so its buttons never
            // reach onAlertResult and dismissAlertDialog cannot find it by tag.
            final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle(getString(R.string.title_app_missing))
                    .setMessage(getString(R.string.garmin_connect_missing))
                    .setNegativeButton(getString(android.R.string.cancel), null)
                    .setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=com.garmin.android.apps.connectmobile")));
                        }
                    });
            final AlertDialog dialog = dialogBuilder.create();
            dialog.show();
        }
    }

    private static class MainHandler extends Handler {
        private final WeakReference<MainActivity> activityRef;

        MainHandler(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // A null reference means the activity has been garbage collected, so the message is
            // dropped.
            MainActivity activity = activityRef.get();
            if (activity != null) {
                activity.handleDelayedMessage(msg);
            }
        }
    }

    /**
     * Shows the restart button and the unavailable-service text in place of the list; the install
     * button keeps whatever visibility it had.
     */
    private void showServiceUnavailable() {
        restartButton.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.VISIBLE);
        emptyText.setText(R.string.service_unavailable);
        deviceList.setVisibility(View.GONE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.writeLog(this, "MainActivity", "onPause");
        // Removes any pending message 5 so no new listener is registered while the activity is
        // paused.
        handler.removeMessages(5);
        // Unregistering needs ConnectIQ to be ready; otherwise the registrations made in
        // loadDevices are left in place. An InvalidStateException stops the loop at that device.
        // The SDK listener is cleared in every case, undoing the registration made in onResume.
        if (deviceAdapter.getDevices() != null && ((NavGarminApplication) getApplication()).isConnectIQReady()) {
            try {
                for (IQDevice device : deviceAdapter.getDevices()) {
                    ((NavGarminApplication) getApplication()).getConnectIQ().unregisterForDeviceEvents(device);
                }
            } catch (InvalidStateException e) {
                LogUtil.logThrowable(MainActivity.this, "MainActivity", "onDestroy Devices error ConnectIQ is not in a valid state", e);
            }
        }
        ((NavGarminApplication) getApplication()).clearSdkListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.writeLog(this, "MainActivity", "onResume");
        // Registers the listener on each resume; the device list is loaded in its onSdkReady
        // callback rather than here.
        registerSdkListener();
        // The flag stays set until the user answers this alert with the positive button, so a
        // cancelled alert appears again on the next resume.
        if (NavPreferences.isFailureDuringTransfer(this)) {
            showTransferFailureAlert();
        }
    }
}
