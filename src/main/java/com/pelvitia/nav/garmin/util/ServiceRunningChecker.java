package com.pelvitia.nav.garmin.util;

import android.app.ActivityManager;
import android.content.Context;

import com.pelvitia.nav.garmin.service.NotificationService;

/** Utility class to inspect whether a particular service is currently running. */
public class ServiceRunningChecker {

    /**
     * Check whether the NotificationService is running, by iterating through the
     * currently running services.
     */
    public static boolean isNotificationServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            // On API 26 and later this returns only the caller's own services. That is enough
            // here, because NotificationService belongs to this app.
            for (ActivityManager.RunningServiceInfo service : manager
                    .getRunningServices(Integer.MAX_VALUE)) {
                if (NotificationService.class.getCanonicalName().equals(
                        service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }
}
