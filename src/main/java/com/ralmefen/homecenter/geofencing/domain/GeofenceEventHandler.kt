/*
 * Interface for receiving enter and exit notifications for a geofence id.
 */
package com.ralmefen.homecenter.geofencing.domain

interface GeofenceEventHandler {
    fun onNewEvent(id: String, enter: Boolean)
}
