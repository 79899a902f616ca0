/*
 * Registers and removes geofences with Play services and starts or stops the location polling
 * service. Transitions are delivered to GeofenceBroadcastReceiver through one lazily built
 * broadcast PendingIntent that both startGeofencing and stop use, so removing by that intent
 * clears the geofences added through it. Callers' follow-up actions run only when the Play
 * services task succeeds. Failures are only logged, and the follow-up action is never called.
 */
package com.ralmefen.homecenter.geofencing.application

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.app.PendingIntent.FLAG_UPDATE_CURRENT
import android.content.Context
import android.content.Intent
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES.O
import com.ralmefen.homecenter.geofencing.application.broadcastReceiver.GeofenceBroadcastReceiver
import com.ralmefen.homecenter.geofencing.application.locationpolling.LocationPollingApplicationService
import com.ralmefen.homecenter.geofencing.domain.model.Geofence
import com.ralmefen.homecenter.geofencing.domain.model.toAndroidGeofences
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import org.koin.core.component.KoinComponent
import timber.log.Timber

class GeofencingApplicationService(private val context: Context) : KoinComponent {
    private var systemGeofencingClient: GeofencingClient = LocationServices.getGeofencingClient(context)

    /**
     * The same intent and request code yield the same PendingIntent from the system, which is what
     * lets removeGeofences match the geofences added earlier.
     */
    private val geofencePendingIntent by lazy {
        val intent = Intent(context, GeofenceBroadcastReceiver::class.java)
        PendingIntent.getBroadcast(context, 0, intent, FLAG_UPDATE_CURRENT)
    }

    /**
     * The lint check is silenced, so the caller must make sure location permission is granted
     * before calling.
     */
    @SuppressLint("MissingPermission")
    fun startGeofencing(
        geofences: List<Geofence>,
        actionAfterGeofencesAreAdded: () -> Any
    ) {
        Timber.tag(TAG).v("GeofencingApplicationService startGeofencing \n $geofences")
        // Play services refuses a request without geofences, so an empty list has nothing to add.
        if (geofences.isEmpty()) {
            actionAfterGeofencesAreAdded()
            return
        }
        val androidGeofences = geofences.toAndroidGeofences()
        val task = systemGeofencingClient.addGeofences(getGeofenceRequest(androidGeofences), geofencePendingIntent)
        task.addOnSuccessListener {
            Timber.tag(TAG).v("GeofencingApplicationService geofences ADDED!")
            actionAfterGeofencesAreAdded()
        }
        task.addOnFailureListener { e ->
            Timber.e(e, "GeofencingApplicationService adding geofences failure")
        }
    }

    fun startGpsPolling() {
        Timber.tag(TAG).v(">>>>>> Start GPS polling")
        val intent = Intent(context, LocationPollingApplicationService::class.java)

        // From Android O, background apps must use startForegroundService, which obliges the
        // polling service to call startForeground soon after it starts.
        if (SDK_INT >= O) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
    }

    fun stopGpsPolling() {
        Timber.tag(TAG).v("<<<<<< Stop GPS polling")
        stopPollingService()
    }

    private fun stopPollingService() {
        val intent = Intent(context, LocationPollingApplicationService::class.java)
        context.stopService(intent)
    }

    /**
     * Polling is stopped and the callback runs only after removal succeeds; on failure both are
     * left untouched.
     */
    fun stop(actionAfterGeofencesAreRemoved: () -> Unit) {
        Timber.tag(TAG).v("----- GeofencingApplicationService removing geofences")
        val task = systemGeofencingClient.removeGeofences(geofencePendingIntent)
        task.addOnSuccessListener {
            stopPollingService()
            actionAfterGeofencesAreRemoved()
            Timber.tag(TAG).v("GeofencingApplicationService stop success ")
        }
        task.addOnFailureListener { e ->
            Timber.tag(TAG).e(e, "GeofencingApplicationService stopping failure")
        }
    }

    private fun getGeofenceRequest(geofences: List<com.google.android.gms.location.Geofence>): GeofencingRequest =
        GeofencingRequest.Builder().run {
            // INITIAL_TRIGGER_ENTER makes Play services fire an enter transition right away for
            // geofences the device is already inside when they are added.
            setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
            addGeofences(geofences)
            build()
        }

    companion object {
        private const val TAG = "GEOFENCING"
    }
}
