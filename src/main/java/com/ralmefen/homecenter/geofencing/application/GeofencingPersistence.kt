/*
 * Stores geofencing state as JSON strings in the injected key-value store under three keys: the
 * configured geofences, the ids currently inside, and the ids currently inside the ring. Each
 * group has matching get, save and remove methods, with reads defaulting to an empty string before
 * conversion. cleanupStoppedGeofencing deletes all three keys together.
 */
package com.ralmefen.homecenter.geofencing.application

import com.ralmefen.homecenter.geofencing.domain.model.Geofence
import com.ralmefen.homecenter.geofencing.domain.model.toGeofences
import com.ralmefen.homecenter.geofencing.domain.model.toGeofencingIds
import com.ralmefen.homecenter.persistence.KeyValuePersistence
import com.google.gson.Gson
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class GeofencingPersistence : KoinComponent {

    private val keyValuePersistence by inject<KeyValuePersistence>()
    private val gson by inject<Gson>()

    fun getGeofences() = keyValuePersistence.getString(KEY_GEOFENCES, "").toGeofences()

    /**
     * Saving replaces the whole stored list, and the Boolean is whatever saveString on the
     * key-value store returns.
     */
    fun saveGeofences(geofences: List<Geofence>): Boolean =
        keyValuePersistence.saveString(KEY_GEOFENCES, gson.toJson(geofences))

    fun removeGeofences() {
        keyValuePersistence.remove(KEY_GEOFENCES)
    }

    /**
     * Ids are decoded with the injected Gson, the same instance the save methods use to encode
     * them.
     */
    fun getGeofencesCurrentlyInside() =
        keyValuePersistence.getString(KEY_GEOFENCES_CURRENTLY_INSIDE, "").toGeofencingIds(gson)

    fun saveGeofencesCurrentlyInside(ids: List<String>): Boolean =
        keyValuePersistence.saveString(KEY_GEOFENCES_CURRENTLY_INSIDE, gson.toJson(ids))

    fun removeGeofencesCurrentlyInside() {
        keyValuePersistence.remove(KEY_GEOFENCES_CURRENTLY_INSIDE)
    }

    fun getGeofencesCurrentlyInsideRing() =
        keyValuePersistence.getString(KEY_GEOFENCES_CURRENTLY_INSIDE_RING, "").toGeofencingIds(gson)

    fun saveGeofencesCurrentlyInsideRing(ids: List<String>): Boolean =
        keyValuePersistence.saveString(KEY_GEOFENCES_CURRENTLY_INSIDE_RING, gson.toJson(ids))

    fun removeGeofencesCurrentlyInsideRing() {
        keyValuePersistence.remove(KEY_GEOFENCES_CURRENTLY_INSIDE_RING)
    }

    /**
     * Configured means at least one geofence decodes from the stored KEY_GEOFENCES value.
     */
    fun isGeofencingConfigured() =
        getGeofences().isNotEmpty()

    fun cleanupStoppedGeofencing() {
        removeGeofences()
        removeGeofencesCurrentlyInside()
        removeGeofencesCurrentlyInsideRing()
    }

    companion object {
        private const val KEY_GEOFENCES = "KEY_GEOFENCES"
        private const val KEY_GEOFENCES_CURRENTLY_INSIDE = "KEY_GEOFENCES_CURRENTLY_INSIDE"
        private const val KEY_GEOFENCES_CURRENTLY_INSIDE_RING = "KEY_GEOFENCES_CURRENTLY_INSIDE_RING"
    }
}
