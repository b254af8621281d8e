/*
 * Seven plain constants naming camera categories, with no fields or methods.
 */
package com.zenrotro.autoveloxitaliaplugin.services;

public enum SpeedCameraType {
    AUTOVELOX_FIXED,
    AUTOVELOX_MOBILE,
    BOX,
    OVERTAKING,
    TUTOR,
    TRAFFIC_LIGHT,
    ZTL
}
