/*
 * Converts JSON strings into domain geofences or id lists, and converts domain geofences into Play
 * Services geofences. Neither parser throws: null or malformed input gives an empty list.
 */
package com.ralmefen.homecenter.geofencing.domain.model

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

private fun getGeofence(geofence: JsonObject): Geofence {
    val id = geofence.get("id").asString
    val latitude = geofence.get("latitude").asDouble
    val longitude = geofence.get("longitude").asDouble
    // Radius is optional in the JSON; if the field is absent, it defaults to 300.
    val radius = geofence.get("radius")?.asFloat ?: 300f
    return Geofence(id, latitude, longitude, radius)
}

fun String?.toGeofences() =
        if (this != null) {
            try {
                val parser = JsonParser()
                val element = parser.parse(this)
                val geofences = element.asJsonArray
                // A non-object element, or a missing id or coordinate, throws inside map, so one
                // bad entry empties the whole result: [{...}, 5] gives [].
                geofences.map { getGeofence(it as JsonObject) }
            } catch (e: Exception) {
                emptyList()
            }
        } else emptyList()

fun String?.toGeofencingIds(gson: Gson) =
        if(this != null) {
            try {
                // The input must be a JSON array of strings such as ["a","b"]; anything else falls
                // through to an empty list.
                gson.fromJson(this, Array<String>::class.java).toList()
            } catch (e: Exception) {
                emptyList()
            }
        } else emptyList()

fun List<Geofence>.toAndroidGeofences(): List<com.google.android.gms.location.Geofence> {
    return this.map {
        val builder = com.google.android.gms.location.Geofence.Builder()
        builder.setRequestId(it.id)
        builder.setCircularRegion(it.latitude, it.longitude, it.radius)
        // Every built fence reports both entry and exit.
        builder.setTransitionTypes(
                com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_ENTER
                        or com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_EXIT)
        // Long.MAX_VALUE is passed as the expiration duration.
        builder.setExpirationDuration(java.lang.Long.MAX_VALUE)
        builder.build()
    }
}
