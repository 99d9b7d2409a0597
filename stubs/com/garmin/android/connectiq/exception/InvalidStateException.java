// Stand-in for Garmin's Connect IQ companion SDK (not the real SDK).
package com.garmin.android.connectiq.exception;

/**
 * Thrown by a ConnectIQ call made before initialize succeeded or after shutdown.
 */
public class InvalidStateException extends Exception {

    public InvalidStateException(String message) {
        super(message);
    }
}
