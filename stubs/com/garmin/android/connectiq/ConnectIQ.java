// Stand-in for Garmin's Connect IQ companion SDK (not the real SDK).
package com.garmin.android.connectiq;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.garmin.android.connectiq.exception.InvalidStateException;
import com.garmin.android.connectiq.exception.ServiceUnavailableException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the paired watches and Garmin's companion app in memory. There is one shared instance,
 * and all state is static so the stand-in controls at the end of this class can reach it. Every
 * listener callback is posted to the main thread, as the real SDK's are. State is guarded by the
 * class lock because sendMessage is called from background threads.
 */
public class ConnectIQ {

    public enum IQConnectType { WIRELESS }

    public enum IQSdkErrorStatus { SERVICE_ERROR }

    public enum IQMessageStatus {
        SUCCESS, FAILURE_DURING_TRANSFER, FAILURE_INVALID_DEVICE, FAILURE_DEVICE_NOT_CONNECTED
    }

    public enum IQOpenApplicationStatus {
        PROMPT_SHOWN_ON_DEVICE, APP_IS_NOT_INSTALLED, APP_IS_ALREADY_RUNNING
    }

    public interface ConnectIQListener {
        void onSdkReady();
        void onInitializeError(IQSdkErrorStatus status);
        void onSdkShutDown();
    }

    public interface IQDeviceEventListener {
        void onDeviceStatusChanged(IQDevice device, IQDevice.IQDeviceStatus status);
    }

    public interface IQApplicationInfoListener {
        void onApplicationInfoReceived(IQApp app);
        void onApplicationNotInstalled(String applicationId);
    }

    public interface IQApplicationEventListener {
        void onMessageReceived(IQDevice device, IQApp app, List<Object> message, IQMessageStatus status);
    }

    public interface IQSendMessageListener {
        void onMessageStatus(IQDevice device, IQApp app, IQMessageStatus status);
    }

    public interface IQOpenApplicationListener {
        void onOpenApplicationResponse(IQDevice device, IQApp app, IQOpenApplicationStatus status);
    }

    /** One paired watch: its status, whether it has the watch app, and what it received. */
    private static final class Watch {
        final long id;
        final String name;
        final boolean appInstalled;
        IQDevice.IQDeviceStatus status;
        boolean appRunning;
        /** Answer to later sends; null means the watch never answers. */
        IQMessageStatus transferStatus = IQMessageStatus.SUCCESS;
        final List<Object> received = new ArrayList<>();

        Watch(long id, String name, IQDevice.IQDeviceStatus status, boolean appInstalled) {
            this.id = id;
            this.name = name;
            this.status = status;
            this.appInstalled = appInstalled;
        }

        IQDevice copy() {
            IQDevice device = new IQDevice(id, name);
            device.setStatus(status);
            return device;
        }
    }

    private static final ConnectIQ INSTANCE = new ConnectIQ();
    private static final Map<Long, Watch> watches = new LinkedHashMap<>();
    private static final Map<Long, List<IQDeviceEventListener>> deviceListeners = new HashMap<>();
    private static final Map<Long, Map<IQApplicationEventListener, IQApp>> appListeners = new HashMap<>();
    private static boolean serviceAvailable = true;
    private static boolean initialized = false;
    private static ConnectIQListener sdkListener;
    private static String openedStoreAppId;

    private ConnectIQ() {
    }

    /** Always the same instance; the context and connect type are ignored. */
    public static ConnectIQ getInstance(Context context, IQConnectType type) {
        return INSTANCE;
    }

    /**
     * Reports onSdkReady, or onInitializeError(SERVICE_ERROR) when there is no companion service.
     */
    public void initialize(Context context, boolean autoUI, final ConnectIQListener listener) {
        synchronized (ConnectIQ.class) {
            if (!serviceAvailable) {
                post(() -> listener.onInitializeError(IQSdkErrorStatus.SERVICE_ERROR));
                return;
            }
            initialized = true;
            sdkListener = listener;
            post(listener::onSdkReady);
        }
    }

    /** Drops every device and app listener and reports onSdkShutDown to the initialize listener. */
    public void shutdown(Context context) throws InvalidStateException {
        synchronized (ConnectIQ.class) {
            checkState();
            final ConnectIQListener listener = sdkListener;
            initialized = false;
            sdkListener = null;
            deviceListeners.clear();
            appListeners.clear();
            post(listener::onSdkShutDown);
        }
    }

    public List<IQDevice> getKnownDevices() throws InvalidStateException, ServiceUnavailableException {
        synchronized (ConnectIQ.class) {
            checkServiceAndState();
            List<IQDevice> devices = new ArrayList<>();
            for (Watch watch : watches.values()) {
                devices.add(watch.copy());
            }
            return devices;
        }
    }

    public void registerForDeviceEvents(IQDevice device, IQDeviceEventListener listener) throws InvalidStateException {
        synchronized (ConnectIQ.class) {
            checkState();
            List<IQDeviceEventListener> listeners =
                    deviceListeners.computeIfAbsent(device.getDeviceIdentifier(), id -> new ArrayList<>());
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void unregisterForDeviceEvents(IQDevice device) throws InvalidStateException {
        synchronized (ConnectIQ.class) {
            checkState();
            deviceListeners.remove(device.getDeviceIdentifier());
        }
    }

    public void registerForAppEvents(IQDevice device, IQApp app, IQApplicationEventListener listener) throws InvalidStateException {
        synchronized (ConnectIQ.class) {
            checkState();
            appListeners.computeIfAbsent(device.getDeviceIdentifier(), id -> new LinkedHashMap<>()).put(listener, app);
        }
    }

    public void getApplicationInfo(final String applicationId, IQDevice device, final IQApplicationInfoListener listener)
            throws InvalidStateException, ServiceUnavailableException {
        synchronized (ConnectIQ.class) {
            checkServiceAndState();
            Watch watch = watches.get(device.getDeviceIdentifier());
            if (watch != null && watch.appInstalled) {
                final IQApp app = new IQApp(applicationId, IQApp.IQAppStatus.INSTALLED);
                post(() -> listener.onApplicationInfoReceived(app));
            } else {
                post(() -> listener.onApplicationNotInstalled(applicationId));
            }
        }
    }

    /**
     * An installed watch app answers PROMPT_SHOWN_ON_DEVICE, or APP_IS_ALREADY_RUNNING, and then
     * starts (see startWatchApp), so it announces itself either way.
     */
    public void openApplication(final IQDevice device, final IQApp app, final IQOpenApplicationListener listener)
            throws InvalidStateException, ServiceUnavailableException {
        synchronized (ConnectIQ.class) {
            checkServiceAndState();
            Watch watch = watches.get(device.getDeviceIdentifier());
            if (watch == null || !watch.appInstalled) {
                post(() -> listener.onOpenApplicationResponse(device, app, IQOpenApplicationStatus.APP_IS_NOT_INSTALLED));
                return;
            }
            final IQOpenApplicationStatus status = watch.appRunning
                    ? IQOpenApplicationStatus.APP_IS_ALREADY_RUNNING
                    : IQOpenApplicationStatus.PROMPT_SHOWN_ON_DEVICE;
            post(() -> listener.onOpenApplicationResponse(device, app, status));
            startWatchApp(watch.id);
        }
    }

    /**
     * A CONNECTED watch receives the message and answers its transfer status (no answer when that
     * is null). Other watches answer FAILURE_DEVICE_NOT_CONNECTED, unknown ones
     * FAILURE_INVALID_DEVICE.
     */
    public void sendMessage(final IQDevice device, final IQApp app, Object message, final IQSendMessageListener listener)
            throws InvalidStateException, ServiceUnavailableException {
        synchronized (ConnectIQ.class) {
            checkServiceAndState();
            Watch watch = watches.get(device.getDeviceIdentifier());
            final IQMessageStatus status;
            if (watch == null) {
                status = IQMessageStatus.FAILURE_INVALID_DEVICE;
            } else if (watch.status != IQDevice.IQDeviceStatus.CONNECTED) {
                status = IQMessageStatus.FAILURE_DEVICE_NOT_CONNECTED;
            } else {
                watch.received.add(message);
                status = watch.transferStatus;
            }
            if (status != null) {
                post(() -> listener.onMessageStatus(device, app, status));
            }
        }
    }

    public void openStore(String applicationId) throws InvalidStateException, ServiceUnavailableException {
        synchronized (ConnectIQ.class) {
            checkServiceAndState();
            openedStoreAppId = applicationId;
        }
    }

    private static void checkState() throws InvalidStateException {
        if (!initialized) {
            throw new InvalidStateException("Connect IQ is not initialised");
        }
    }

    private static void checkServiceAndState() throws InvalidStateException, ServiceUnavailableException {
        if (!serviceAvailable) {
            throw new ServiceUnavailableException("Companion service is unavailable");
        }
        checkState();
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static Watch watch(long id) {
        Watch watch = watches.get(id);
        if (watch == null) {
            throw new IllegalArgumentException("No paired watch " + id);
        }
        return watch;
    }

    // ---- Stand-in controls, for tests and the start script. The real SDK has none of these. ----

    /** Stand-in control: pairs (or replaces) a watch and returns a copy of it. */
    public static synchronized IQDevice pairDevice(long id, String name, IQDevice.IQDeviceStatus status,
                                                   boolean watchAppInstalled) {
        Watch watch = new Watch(id, name, status, watchAppInstalled);
        watches.put(id, watch);
        return watch.copy();
    }

    /** Stand-in control: changes a watch's status and reports it to its device listeners. */
    public static synchronized void setDeviceStatus(long id, final IQDevice.IQDeviceStatus status) {
        Watch watch = watch(id);
        watch.status = status;
        List<IQDeviceEventListener> listeners = deviceListeners.get(id);
        if (listeners != null) {
            for (final IQDeviceEventListener listener : new ArrayList<>(listeners)) {
                final IQDevice device = watch.copy();
                post(() -> listener.onDeviceStatusChanged(device, status));
            }
        }
    }

    /**
     * Stand-in control: the status the watch answers to later sends; null means it never answers.
     */
    public static synchronized void setTransferStatus(long id, IQMessageStatus status) {
        watch(id).transferStatus = status;
    }

    /** Stand-in control: the messages delivered to the watch, oldest first. */
    public static synchronized List<Object> getReceivedMessages(long id) {
        return new ArrayList<>(watch(id).received);
    }

    /**
     * Stand-in control: the watch app runs and sends ["ready"] to every app listener registered
     * for the watch.
     */
    public static synchronized void startWatchApp(long id) {
        Watch watch = watch(id);
        watch.appRunning = true;
        Map<IQApplicationEventListener, IQApp> listeners = appListeners.get(id);
        if (listeners != null) {
            for (Map.Entry<IQApplicationEventListener, IQApp> entry : listeners.entrySet()) {
                final IQApplicationEventListener listener = entry.getKey();
                final IQApp app = entry.getValue();
                final IQDevice device = watch.copy();
                final List<Object> message = new ArrayList<>(List.of("ready"));
                post(() -> listener.onMessageReceived(device, app, message, IQMessageStatus.SUCCESS));
            }
        }
    }

    /** Stand-in control: false makes the companion service unreachable. */
    public static synchronized void setServiceAvailable(boolean available) {
        serviceAvailable = available;
    }

    /** Stand-in control: the application id last passed to openStore, or null. */
    public static synchronized String getOpenedStoreAppId() {
        return openedStoreAppId;
    }

    /** Stand-in control: forgets all watches, listeners and settings, and the initialised state. */
    public static synchronized void reset() {
        watches.clear();
        deviceListeners.clear();
        appListeners.clear();
        serviceAvailable = true;
        initialized = false;
        sdkListener = null;
        openedStoreAppId = null;
    }
}
