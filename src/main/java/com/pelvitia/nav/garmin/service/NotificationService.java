/*
 * Watches posted and removed notifications and relays Google Maps navigation updates through
 * Connect IQ to the watch app on the device chosen in preferences. onNotificationPosted parses the
 * ongoing Maps notification with id 1 into a NavInfo. At most once per 1000 ms, and only when no
 * earlier message awaits its status, it hands that NavInfo to sendNavInfo, which sends its JSON
 * from a new thread. pendingMessages and the 15000 ms timeout on timeoutHandler tie each send to
 * its onMessageStatus answer. When that notification is removed, scheduleNavInfo sends a final
 * ARRIVE or CANCEL message, retried on failure, and clearQueueAndStop ends the session once it
 * succeeds or the retries run out.
 */
package com.pelvitia.nav.garmin.service;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.garmin.android.connectiq.ConnectIQ;
import com.garmin.android.connectiq.IQApp;
import com.garmin.android.connectiq.IQDevice;
import com.garmin.android.connectiq.exception.InvalidStateException;
import com.garmin.android.connectiq.exception.ServiceUnavailableException;
import com.pelvitia.nav.garmin.NavGarminApplication;
import com.pelvitia.nav.garmin.direction.NavDirection;
import com.pelvitia.nav.garmin.direction.NavInfo;
import com.pelvitia.nav.garmin.util.LogUtil;
import com.pelvitia.nav.garmin.util.NavPreferences;
import com.pelvitia.nav.garmin.util.NotificationParser;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class NotificationService extends NotificationListenerService {

    /**
     * Decides whether the final message sent when navigation ends is ARRIVE (true) or CANCEL
     * (false). Reset once that final message is done with, in clearQueueAndStop.
     */
    private boolean arrived = false;
    /**
     * Set by any open-application response. Cleared when navigation ends or Connect IQ is found
     * not ready. While true, onNotificationPosted does not ask the device to open the app again.
     */
    private boolean appOpened = false;
    /**
     * elapsedRealtime of the last send from onNotificationPosted; starting at 0 lets the first
     * post through the 1000 ms throttle.
     */
    private Long lastSendTime = 0L;
    /**
     * Counts resends of the final ARRIVE or CANCEL message in the current session; onMessageStatus
     * stops retrying once it exceeds 5.
     */
    private int retryCount = 0;
    /**
     * Messages sent but not yet answered by onMessageStatus. While it is non-empty,
     * onNotificationPosted sends nothing new. Concurrent because send threads add to it while the
     * main thread polls and clears it.
     */
    private final Queue<NavInfo> pendingMessages = new ConcurrentLinkedQueue<>();
    /**
     * Built without a looper argument, so its callback runs on the thread that creates the
     * service. What 23 is the send timeout: if 15000 ms pass after the latest send without a
     * status, Connect IQ is reset and pending messages are dropped, so onNotificationPosted can
     * send again. Other what values are left unhandled.
     */
    private final Handler timeoutHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 23) {
                LogUtil.writeLog(getApplicationContext(), "NotificationService", "Send message is very long");
                ((NavGarminApplication) getApplication()).resetConnectIQ();
                pendingMessages.clear();
                return true;
            }
            return false;
        }
    });

    /**
     * Ends a navigation session: the next one starts with arrived false and an empty queue, and
     * Connect IQ is stopped.
     */
    private void clearQueueAndStop() {
        arrived = false;
        pendingMessages.clear();
        ((NavGarminApplication) getApplication()).stopConnectIQ();
    }

    /**
     * Runs only when the open-app preference is on and Connect IQ is ready, and asks the selected
     * device, if CONNECTED or UNKNOWN, to open the watch app. An invalid state during either call
     * resets Connect IQ, while an unavailable service is only logged.
     */
    private void openAppOnDevices() {
        if (NavPreferences.isOpenApp(getApplicationContext()) && ((NavGarminApplication) getApplication()).isConnectIQReady()) {
            try {
                List<IQDevice> devices = ((NavGarminApplication) getApplication()).getConnectIQ().getKnownDevices();
                for (final IQDevice device : devices) {
                    LogUtil.writeLog(getApplicationContext(), "NotificationService", device.getFriendlyName() + " " + device.getStatus());
                    if (NavPreferences.getDeviceId(getApplicationContext()) == device.getDeviceIdentifier() &&
                            (device.getStatus() == IQDevice.IQDeviceStatus.CONNECTED || device.getStatus() == IQDevice.IQDeviceStatus.UNKNOWN)) {
                        try {
                            LogUtil.writeLog(getApplicationContext(), "NotificationService", device.getFriendlyName() + " " + device.getStatus() + " openApp");
                            ((NavGarminApplication) getApplication()).getConnectIQ().openApplication(device, ((NavGarminApplication) getApplication()).getIQApp(), openAppListener);
                        } catch (InvalidStateException e) {
                            LogUtil.logThrowable(getApplicationContext(), "NotificationService", "Send error ConnectIQ is not in a valid state", e);
                            ((NavGarminApplication) getApplication()).resetConnectIQ();
                        } catch (ServiceUnavailableException e) {
                            LogUtil.logThrowable(getApplicationContext(), "NotificationService", "Send error ConnectIQ service is unavailable.   Is Garmin Connect Mobile" + " installed and running?", e);
                        }
                    }
                }
            } catch (InvalidStateException e) {
                LogUtil.logThrowable(getApplicationContext(), "NotificationService", "Devices error ConnectIQ is not in a valid state", e);
                ((NavGarminApplication) getApplication()).resetConnectIQ();
            } catch (ServiceUnavailableException e) {
                LogUtil.logThrowable(getApplicationContext(), "NotificationService", "Devices error ConnectIQ service is unavailable.   Is Garmin Connect Mobile" + " installed and running?", e);
            }
        }
    }

    /**
     * Any response, whatever its status, marks the app as opened for the rest of the session.
     */
    private final ConnectIQ.IQOpenApplicationListener openAppListener = new ConnectIQ.IQOpenApplicationListener() {

        @Override
        public void onOpenApplicationResponse(IQDevice device, IQApp app, ConnectIQ.IQOpenApplicationStatus status) {
            appOpened = true;
            LogUtil.logMessage(getApplicationContext(), device.getFriendlyName() + " message status : " + status);
        }
    };

    /**
     * Looks up the selected device among the known devices and starts a new sending thread for
     * each match that is CONNECTED or UNKNOWN. When Connect IQ is not ready or the device is
     * offline, nothing is sent and nothing is queued.
     */
    private void sendNavInfo(final NavInfo navInfo) {
        if (((NavGarminApplication) getApplication()).isConnectIQReady()) {
            try {
                List<IQDevice> devices = ((NavGarminApplication) getApplication()).getConnectIQ().getKnownDevices();
                LogUtil.writeLog(getApplicationContext(), "NotificationService", "identifier selected " + NavPreferences.getDeviceId(getApplicationContext()));
                for (final IQDevice device : devices) {
                    LogUtil.writeLog(getApplicationContext(), "NotificationService", device.getFriendlyName() + " " + device.getDeviceIdentifier() + " " + device.getStatus());
                    if (NavPreferences.getDeviceId(getApplicationContext()) == device.getDeviceIdentifier() &&
                            (device.getStatus() == IQDevice.IQDeviceStatus.CONNECTED || device.getStatus() == IQDevice.IQDeviceStatus.UNKNOWN)) {
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                // Readiness is checked again because it may change between the
                                // lookup and the start of this thread.
                                if (((NavGarminApplication) getApplication()).isConnectIQReady()) {
                                    try {
                                        String message = navInfo.toJson();
                                        LogUtil.writeLog(getApplicationContext(), "NotificationService", device.getFriendlyName() + " " + device.getStatus() + " message : " + message);
                                        // Queued before the send so the status for this message
                                        // has an entry to poll. Removing and then rearming what 23
                                        // keeps a single timeout, measured from the latest send.
                                        pendingMessages.add(navInfo);
                                        timeoutHandler.removeMessages(23);
                                        timeoutHandler.sendEmptyMessageDelayed(23, 15000);
                                        ((NavGarminApplication) getApplication()).getConnectIQ()
                                                .sendMessage(device, ((NavGarminApplication) getApplication()).getIQApp(), message, sendMessageListener);
                                    } catch (InvalidStateException e) {
                                        timeoutHandler.removeMessages(23);
                                        LogUtil.logThrowable(getApplicationContext(), "NotificationService", "Send error ConnectIQ is not in a valid state", e);
                                        ((NavGarminApplication) getApplication()).resetConnectIQ();
                                    } catch (ServiceUnavailableException e) {
                                        timeoutHandler.removeMessages(23);
                                        // No status will come for this message, so it must not
                                        // hold back the next sends.
                                        pendingMessages.remove(navInfo);
                                        LogUtil.logThrowable(getApplicationContext(), "NotificationService", "Send error ConnectIQ service is unavailable.   Is Garmin Connect Mobile" + " installed and running?", e);
                                    }
                                }
                            }
                        }).start();

                    }
                }
            } catch (InvalidStateException e) {
                LogUtil.logThrowable(getApplicationContext(), "NotificationService", "Devices error ConnectIQ is not in a valid state", e);
                ((NavGarminApplication) getApplication()).resetConnectIQ();
            } catch (ServiceUnavailableException e) {
                LogUtil.logThrowable(getApplicationContext(), "NotificationService", "Devices error ConnectIQ service is unavailable.   Is Garmin Connect Mobile" + " installed and running?", e);
            }
        }
    }

    private final ConnectIQ.IQSendMessageListener sendMessageListener = new ConnectIQ.IQSendMessageListener() {

        @Override
        public void onMessageStatus(IQDevice device, IQApp app, ConnectIQ.IQMessageStatus status) {
            LogUtil.logMessage(getApplicationContext(), device.getFriendlyName() + " message status : " + status);
            // Overwritten on every status, so it reflects only whether the latest send failed
            // during transfer.
            NavPreferences.setFailureDuringTransfer(getApplicationContext(), status == ConnectIQ.IQMessageStatus.FAILURE_DURING_TRANSFER);
            timeoutHandler.removeMessages(23);
            // One status consumes the oldest pending message, matched by order and not by content;
            // statuses for ordinary directions just free the queue for the next send.
            NavInfo nav = pendingMessages.poll();
            if (nav != null) {
                NavDirection direction = nav.getDirection();
                if (direction == NavDirection.CANCEL || direction == NavDirection.ARRIVE) {
                    // Final messages are retried until one succeeds or retryCount exceeds 5. Trace
                    // from 0: failures one to six raise it to 6, and each schedules a resend. The
                    // seventh failure finds 6 > 5 and stops, so at most seven final sends are
                    // made.
                    if (status == ConnectIQ.IQMessageStatus.SUCCESS || retryCount > 5) {
                        clearQueueAndStop();
                    } else {
                        retryCount++;
                        scheduleNavInfo();
                    }
                }
            }
        }
    };

    /**
     * Sends the final ARRIVE or CANCEL message about 1000 ms after the call, on a HandlerThread
     * made for this one task, which quits after sending. arrived is read when the task runs, not
     * when it is scheduled. Nothing is scheduled while Connect IQ is not ready.
     */
    private void scheduleNavInfo() {
        if (((NavGarminApplication) getApplication()).isConnectIQReady()) {
            final HandlerThread handlerThread = new HandlerThread("HandlerThread");
            handlerThread.start();
            Handler handler = new Handler(handlerThread.getLooper());
            handler.postAtTime(new Runnable() {

                        @Override
                        public void run() {
                            NavInfo navInfo = new NavInfo();
                            if (arrived) {
                                navInfo.setDirection(NavDirection.ARRIVE);
                            } else {
                                navInfo.setDirection(NavDirection.CANCEL);
                            }
                            sendNavInfo(navInfo);
                            handlerThread.quitSafely();
                        }
                    }
                    , SystemClock.uptimeMillis() + 1000);
        }
    }

    /**
     * Each lifecycle override from here through onListenerDisconnected calls its superclass and
     * writes one log line, leaving the service's state untouched.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.writeLog(getApplicationContext(), "NotificationService", "onCreate ");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.writeLog(getApplicationContext(), "NotificationService", "onDestroy ");

    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        LogUtil.writeLog(getApplicationContext(), "NotificationService", "onListenerConnected ");

    }

    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
        LogUtil.writeLog(getApplicationContext(), "NotificationService", "onListenerDisconnected ");
    }

    @Override
    public void onNotificationPosted(final StatusBarNotification sbn) {
        if (sbn != null && sbn.getPackageName().contains("com.google.android.apps.maps") && sbn.isOngoing()) {
            LogUtil.writeLog(getApplicationContext(), "NotificationService", "onNotificationPosted " + sbn.getId());
            try {
                // Logs the installed Maps and Garmin Connect versions on each ongoing Maps post; a
                // missing package only prints a stack trace and processing goes on.
                PackageInfo pInfo = getPackageManager().getPackageInfo("com.google.android.apps.maps", 0);
                LogUtil.writeLog(getApplicationContext(), "NotificationService", "Google maps version " + pInfo.versionName + " => " + pInfo.versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo("com.garmin.android.apps.connectmobile", 0);
                LogUtil.writeLog(getApplicationContext(), "NotificationService", "Garmin Connect version " + pInfo.versionName + " => " + pInfo.versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // Three outcomes. If Connect IQ is not ready, the open flag and queue are reset and
            // Connect IQ is initialised, with nothing sent. If it is ready but the watch app is
            // not running, the app is opened once and pending messages are dropped. If the app is
            // running, the post goes on to the throttled send.
            if (sbn.getId() == 1) {
                if (((NavGarminApplication) getApplication()).isConnectIQReady()) {
                    if (((NavGarminApplication) getApplication()).isWatchAppRunning()) {
                        Long newTime = SystemClock.elapsedRealtime();
                        LogUtil.writeLog(getApplicationContext(), "NotificationService", "oldTime => " + LogUtil.formatDuration(lastSendTime) + " newTime => " + LogUtil.formatDuration(newTime) + " message queue " + pendingMessages.size());
                        // A post is sent only if at least 1000 ms have passed since the last send
                        // and no message awaits its status. Example: after a send at 5000 ms, a
                        // post at 5600 ms is dropped since 6000 > 5600, and a post at 6000 ms is
                        // sent. Dropped posts are not resent later.
                        if (lastSendTime + 1000 <= newTime && pendingMessages.isEmpty()) {
                            final NavInfo navInfo = NotificationParser.parse(getApplicationContext(), sbn);
                            LogUtil.writeLog(getApplicationContext(), "NotificationService", "navInfo " + navInfo.toJson());
                            NavDirection direction = navInfo.getDirection();
                            // The first DEPART while the app is not opened triggers opening and
                            // leaves arrived alone. Any other direction except NULL and
                            // NAVIGATION, DEPART included once the app is open, sets arrived, so
                            // the final message will be ARRIVE. The parsed info is sent in every
                            // case.
                            if (!appOpened && direction == NavDirection.DEPART) {
                                openAppOnDevices();
                            } else if (direction != NavDirection.NULL && direction != NavDirection.NAVIGATION) {
                                arrived = true;
                            }
                            sendNavInfo(navInfo);
                            // Stamped after sendNavInfo returns, even when no device matched and
                            // nothing was sent.
                            lastSendTime = newTime;
                        }
                    } else {
                        if (!appOpened) {
                            openAppOnDevices();
                        }
                        pendingMessages.clear();
                    }
                } else {
                    appOpened = false;
                    pendingMessages.clear();
                    ((NavGarminApplication) getApplication()).initConnectIQ();
                }
            }
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        // Removing the Maps notification with id 1 ends navigation. The retry count and open flag
        // are reset, then the final message is sent if the watch app runs; otherwise Connect IQ is
        // stopped.
        if (sbn != null && sbn.getPackageName().contains("com.google.android.apps.maps") && sbn.getId() == 1) {
            LogUtil.writeLog(getApplicationContext(), "NotificationService", "onNotificationRemoved " + sbn.getId());
            // Restarting at 0 gives each navigation end the full seven final sends.
            retryCount = 0;
            appOpened = false;
            if (((NavGarminApplication) getApplication()).isWatchAppRunning()) {
                scheduleNavInfo();
            } else {
                clearQueueAndStop();
            }
        }
    }

}
