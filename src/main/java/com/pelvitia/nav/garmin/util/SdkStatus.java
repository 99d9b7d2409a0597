/*
 * States that LogUtil.getSdkStatus infers from log markers for the support email.
 */
package com.pelvitia.nav.garmin.util;

public enum SdkStatus {
    NONE,
    MISSING_NOTIFICATION,
    ERROR_TRANSFER,
    MISSING_SELECTED_DEVICES,
    ERROR_SDK
}
