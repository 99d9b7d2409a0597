package com.pelvitia.nav.garmin;

import android.app.Application;

import com.garmin.android.connectiq.ConnectIQ;
import com.garmin.android.connectiq.IQApp;
import com.garmin.android.connectiq.IQDevice;
import com.garmin.android.connectiq.exception.InvalidStateException;
import com.garmin.android.connectiq.exception.ServiceUnavailableException;
import com.pelvitia.nav.garmin.listener.SdkListener;
import com.pelvitia.nav.garmin.util.LogUtil;

import java.util.List;

/**
 * Holds the app-wide Connect IQ connection. It initialises the SDK at start, tracks whether the
 * SDK is ready and whether the watch app runs, and passes readiness on to one SdkListener.
 */
public class NavGarminApplication extends Application {

    private static final String TAG = "NavGarminApplication";

    private final IQApp iqApp = new IQApp("YOUR_CONNECTIQ_APP_ID");
    private ConnectIQ connectIQ;
    /**
     * The flags are volatile because NotificationService reads and resets them from background
     * threads. The SDK callbacks that set them run on the main thread.
     */
    private volatile boolean sdkReady = false;
    private volatile boolean watchAppRunning = false;
    /**
     * True from initialize until its ready or error callback, so the repeated initConnectIQ calls
     * from NotificationService do not start a second initialisation. A shutdown clears it.
     */
    private volatile boolean initializing = false;
    private SdkListener sdkListener;

    private final ConnectIQ.ConnectIQListener connectIQListener = new ConnectIQ.ConnectIQListener() {
        @Override
        public void onSdkReady() {
            initializing = false;
            sdkReady = true;
            // LogUtil.getSdkStatus looks for this exact text.
            LogUtil.writeLog(NavGarminApplication.this, TAG, "isSdkReady true");
            registerForAppEvents();
            if (sdkListener != null) {
                sdkListener.onSdkReady();
            }
        }

        @Override
        public void onInitializeError(ConnectIQ.IQSdkErrorStatus status) {
            initializing = false;
            sdkReady = false;
            // LogUtil.getSdkStatus looks for "SDK not initialized".
            LogUtil.writeLog(NavGarminApplication.this, TAG, "SDK not initialized " + status);
        }

        @Override
        public void onSdkShutDown() {
            sdkReady = false;
            watchAppRunning = false;
            LogUtil.writeLog(NavGarminApplication.this, TAG, "onSdkShutDown");
            if (sdkListener != null) {
                sdkListener.onSdkShutdown();
            }
        }
    };

    /**
     * Any message from the watch app shows that it runs.
     */
    private final ConnectIQ.IQApplicationEventListener appEventListener = new ConnectIQ.IQApplicationEventListener() {
        @Override
        public void onMessageReceived(IQDevice device, IQApp app, List<Object> message, ConnectIQ.IQMessageStatus status) {
            LogUtil.writeLog(NavGarminApplication.this, TAG, "onMessageReceived " + device.getFriendlyName() + " " + message + " " + status);
            watchAppRunning = true;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        connectIQ = ConnectIQ.getInstance(this, ConnectIQ.IQConnectType.WIRELESS);
        initConnectIQ();
    }

    public ConnectIQ getConnectIQ() {
        return connectIQ;
    }

    /**
     * The watch app that navigation info is sent to.
     */
    public IQApp getIQApp() {
        return iqApp;
    }

    /**
     * Starts initialisation unless one is already waiting for its callback. Readiness arrives
     * later, through onSdkReady.
     */
    public void initConnectIQ() {
        if (initializing) {
            LogUtil.writeLog(this, TAG, "initConnectIQ already in progress");
            return;
        }
        LogUtil.writeLog(this, TAG, "initConnectIQ");
        initializing = true;
        connectIQ.initialize(this, true, connectIQListener);
    }

    public boolean isConnectIQReady() {
        return sdkReady;
    }

    public boolean isWatchAppRunning() {
        return watchAppRunning;
    }

    /**
     * Drops the state after an SDK error. The next notification then finds the SDK not ready and
     * calls initConnectIQ again.
     */
    public void resetConnectIQ() {
        LogUtil.writeLog(this, TAG, "resetConnectIQ");
        shutdownSdk();
    }

    public void restartConnectIQ() {
        LogUtil.writeLog(this, TAG, "restartConnectIQ");
        shutdownSdk();
        initConnectIQ();
    }

    public void stopConnectIQ() {
        LogUtil.writeLog(this, TAG, "stopConnectIQ");
        shutdownSdk();
    }

    /**
     * Replaces the listener. A listener set while the SDK is ready hears onSdkReady at once.
     */
    public void setSdkListener(SdkListener listener) {
        sdkListener = listener;
        if (sdkReady && listener != null) {
            listener.onSdkReady();
        }
    }

    public void clearSdkListener() {
        sdkListener = null;
    }

    /**
     * Clears ready and running, and shuts the SDK down if it was initialised or initialising. The
     * SDK then reports onSdkShutDown.
     */
    private void shutdownSdk() {
        boolean initialised = sdkReady || initializing;
        sdkReady = false;
        watchAppRunning = false;
        initializing = false;
        if (initialised) {
            try {
                connectIQ.shutdown(this);
            } catch (InvalidStateException e) {
                LogUtil.logThrowable(this, TAG, "shutdown error ConnectIQ is not in a valid state", e);
            }
        }
    }

    /**
     * Registers for watch-app messages on every known device, so the first message marks the
     * watch app as running.
     */
    private void registerForAppEvents() {
        try {
            for (IQDevice device : connectIQ.getKnownDevices()) {
                connectIQ.registerForAppEvents(device, iqApp, appEventListener);
            }
        } catch (InvalidStateException e) {
            LogUtil.logThrowable(this, TAG, "registerForAppEvents error ConnectIQ is not in a valid state", e);
        } catch (ServiceUnavailableException e) {
            LogUtil.logThrowable(this, TAG, "registerForAppEvents error ConnectIQ service is unavailable.   Is Garmin Connect Mobile installed and running?", e);
        }
    }
}
