/*
 * Turns a Play services geofencing intent into a domain event and hands it to the injected
 * GeofencingDomainService. Work arrives through enqueueWork, which queues the intent under a fixed
 * job id. onHandleWork then parses it with GeofencingEvent.fromIntent and logs and drops it on
 * error. Otherwise it maps the transition constant to a Transition and the triggering geofences to
 * their request ids.
 */
package com.ralmefen.homecenter.geofencing.application

import android.content.Context
import android.content.Intent
import androidx.core.app.JobIntentService
import com.ralmefen.homecenter.geofencing.domain.GeofencingDomainService
import com.ralmefen.homecenter.geofencing.domain.model.DomainGeofencingEvent
import com.ralmefen.homecenter.geofencing.domain.model.Transition
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_DWELL
import com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_ENTER
import com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_EXIT
import com.google.android.gms.location.GeofencingEvent
import org.koin.android.ext.android.inject
import timber.log.Timber

class GeofenceTransitionJobIntentService : JobIntentService() {

    private val geofencingDomainService by inject<GeofencingDomainService>()

    override fun onHandleWork(intent: Intent) {
        Timber.tag(TAG).v("GeofenceTransitionJobIntentService - received geofence event")

        val geofencingEvent = GeofencingEvent.fromIntent(intent)

        if (geofencingEvent.hasError()) {
            Timber.tag(TAG).e("GeofenceTransitionJobIntentService Geofence error code: ${geofencingEvent.errorCode}")
            return
        }

        // Get the transition type.
        val geofenceTransition = geofencingEvent.geofenceTransition

        // Only events with at least one triggering geofence reach the domain service; an empty
        // list is dropped without a log.
        if (geofencingEvent.triggeringGeofences.isNotEmpty()) {
            val transition = constToTransition(geofenceTransition)
            val ids = geofencingEvent.triggeringGeofences.toIds()
            val event = DomainGeofencingEvent(transition, ids)
            geofencingDomainService.handleNewEvent(event)
        }
    }

    private fun List<Geofence>.toIds() = this.map { it.requestId }

    companion object {
        private const val TAG = "GEOFENCING"
        /**
         * JobIntentService requires the same job id for all work enqueued for this service class.
         */
        private const val JOB_ID = 573

        fun enqueueWork(context: Context, work: Intent) {
            JobIntentService.enqueueWork(context, GeofenceTransitionJobIntentService::class.java, JOB_ID, work)
        }
    }

    /**
     * Any constant other than enter, exit or dwell becomes Transition.Unknown instead of failing,
     * so the domain service receives it as such.
     */
    private fun constToTransition(transition: Int) = when (transition) {
        GEOFENCE_TRANSITION_ENTER -> Transition.Enter
        GEOFENCE_TRANSITION_EXIT -> Transition.Exit
        GEOFENCE_TRANSITION_DWELL -> Transition.Dwell
        else -> Transition.Unknown
    }
}
