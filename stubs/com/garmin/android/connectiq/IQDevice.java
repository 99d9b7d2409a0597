// Stand-in for Garmin's Connect IQ companion SDK (not the real SDK).
package com.garmin.android.connectiq;

/**
 * A watch as the phone sees it. ConnectIQ hands out copies, so setStatus changes only the
 * caller's copy, never the watch.
 */
public class IQDevice {

    private final long deviceIdentifier;
    private final String friendlyName;
    private IQDeviceStatus status = IQDeviceStatus.UNKNOWN;

    public IQDevice(long deviceIdentifier, String friendlyName) {
        this.deviceIdentifier = deviceIdentifier;
        this.friendlyName = friendlyName;
    }

    public long getDeviceIdentifier() {
        return deviceIdentifier;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public IQDeviceStatus getStatus() {
        return status;
    }

    public void setStatus(IQDeviceStatus status) {
        this.status = status;
    }

    public enum IQDeviceStatus {
        NOT_CONNECTED, CONNECTED, UNKNOWN
    }
}
