// Stand-in for Garmin's Connect IQ companion SDK (not the real SDK).
package com.garmin.android.connectiq.exception;

/**
 * Thrown by a ConnectIQ call when Garmin's companion service cannot be reached.
 */
public class ServiceUnavailableException extends Exception {

    public ServiceUnavailableException(String message) {
        super(message);
    }
}
