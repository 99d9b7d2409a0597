package com.pelvitia.nav.garmin.listener;

/**
 * Hears when the Connect IQ SDK becomes ready or shuts down. NavGarminApplication holds one at a
 * time and calls it on the main thread.
 */
public interface SdkListener {

    void onSdkReady();

    void onSdkShutdown();
}
