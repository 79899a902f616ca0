/*
 * Parses a JSON array string into Geofence objects, returning an empty list for null input or
 * input that fails to parse.
 */
package com.ralmefen.homecenter.geofencing

import com.ralmefen.homecenter.geofencing.domain.model.Geofence
import com.google.gson.JsonObject
import com.google.gson.JsonParser

fun String?.toGeofences(): List<Geofence> {
    if (this == null) return emptyList()

    // One bad element, such as a non-object entry or a missing id or coordinate, throws and
    // discards the whole list.
    try {
        var geofencesJsonArray = JsonParser().parse(this).asJsonArray
        return geofencesJsonArray.map { getGeofence(it as JsonObject) }
    } catch (e: Exception) {
        return emptyList()
    }

}


private fun getGeofence(geofence: JsonObject): Geofence {
    var id = geofence["id"].asString
    var latitude = geofence["latitude"].asDouble
    var longitude = geofence["longitude"].asDouble
    // A missing radius key defaults to 300.
    var radius = geofence["radius"]?.asFloat ?: 300f
    return Geofence(id, latitude, longitude, radius)
}
