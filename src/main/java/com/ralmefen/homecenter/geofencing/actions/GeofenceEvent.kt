package com.ralmefen.homecenter.geofencing.actions

/**
 * Sent to JS by its name as the second param of the "geofence" request.
 */
enum class GeofenceEvent { ENTER, LEAVE }
