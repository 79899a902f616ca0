/*
 * Pairs a possibly null transition with the possibly null geofence ids it concerns.
 */
package com.ralmefen.homecenter.geofencing.domain.model

data class DomainGeofencingEvent(
        val transition: Transition?,
        val ids: List<String>?
)
