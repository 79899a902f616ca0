/*
 * Forwards geofence transitions to the bridge action dispatcher under Source.GEOFENCING. Each call
 * becomes a GeofenceEventAction holding the geofence id and an ENTER or LEAVE event. Koin injects
 * the dispatcher lazily, on first use.
 */
package com.ralmefen.homecenter.geofencing

import com.ralmefen.homecenter.bridge.AsyncCallback
import com.ralmefen.homecenter.bridge.BridgeActionDispatcher
import com.ralmefen.homecenter.bridge.Source
import com.ralmefen.homecenter.errors.TranslatedError
import com.ralmefen.homecenter.geofencing.actions.GeofenceEvent
import com.ralmefen.homecenter.geofencing.actions.GeofenceEventAction
import com.ralmefen.homecenter.geofencing.domain.GeofenceEventHandler

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

import timber.log.Timber

class HcGeofenceEventHandler : GeofenceEventHandler, KoinComponent {
    private val bridgeActionDispatcher: BridgeActionDispatcher by inject()

    override fun onNewEvent(id: String, enter: Boolean) {
        Timber.tag("GEOFENCING").v("SENDING to HC -> $id -> enter=$enter")
        // Any false enter flag maps to LEAVE.
        val event = if (enter) {
            GeofenceEvent.ENTER
        } else {
            GeofenceEvent.LEAVE
        }
        // Both outcomes are only logged with the geofence id, and no retry follows a failure.
        bridgeActionDispatcher.dispatch(Source.GEOFENCING, GeofenceEventAction(id, event, object : AsyncCallback<Any, TranslatedError> {
            override fun onSuccess(result: Any) {
                Timber.tag("GEOFENCING").v("SENDING to HC -> $id -> Success")
            }

            override fun onFailure(error: TranslatedError) {
                Timber.tag("GEOFENCING").v("SENDING to HC -> $id -> onFailure: ${error.message}")
            }
        }))
    }

}
