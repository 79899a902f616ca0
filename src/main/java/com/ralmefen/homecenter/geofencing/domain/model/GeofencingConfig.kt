/*
 * Holds the GPS polling notification's optional title and content, its mipmap id, and the polling
 * interval.
 */
package com.ralmefen.homecenter.geofencing.domain.model

data class GeofencingConfig (
    val gpsPollingNotificationTitle: String?,
    val gpsPollingNotificationContent: String?,
    val gpsPollingNotificationMipmapId: Int,
    val gpsPollingInterval: Long
)
