// Stand-in for Garmin's Connect IQ companion SDK (not the real SDK).
package com.garmin.android.connectiq;

/**
 * A watch app, named by its Connect IQ application id. An app made by the caller has status
 * UNKNOWN; ConnectIQ reports INSTALLED ones through getApplicationInfo.
 */
public class IQApp {

    private final String applicationId;
    private final IQAppStatus status;

    public IQApp(String applicationId) {
        this(applicationId, IQAppStatus.UNKNOWN);
    }

    IQApp(String applicationId, IQAppStatus status) {
        this.applicationId = applicationId;
        this.status = status;
    }

    public IQAppStatus getStatus() {
        return status;
    }

    public enum IQAppStatus {
        UNKNOWN, INSTALLED
    }
}
