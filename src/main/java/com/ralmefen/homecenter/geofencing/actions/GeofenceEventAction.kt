/*
 * Builds a "geofence" bridge action whose parameters are a JSON array holding the geofence id
 * followed by the event type's string form, carrying the given callback along with it.
 */
package com.ralmefen.homecenter.geofencing.actions

import com.ralmefen.homecenter.bridge.Action
import com.ralmefen.homecenter.bridge.AsyncCallback
import com.ralmefen.homecenter.errors.TranslatedError
import com.google.gson.JsonArray

class GeofenceEventAction(
    private val id: String,
    private val type: GeofenceEvent,
    override val callback: AsyncCallback<Any, TranslatedError>
) : Action {
    override val method = "geofence"

    override fun buildParams() =
        JsonArray().apply {
            add(id)
            add(type.toString())
        }
}
