/*
 * Keeps the platform's geofence registrations in line with a given list and tracks which geofences
 * and outer rings the device is inside. Registration replaces everything. Each geofence is
 * registered with a radius of at least 300, plus a 2000-radius "_RING" companion when its radius
 * is under 2000. The input list is persisted only after registration completes. handleNewEvent
 * updates the persisted inside-lists, forwards plain fence transitions to GeofenceEventHandler,
 * and then switches GPS polling from the saved state.
 */
package com.ralmefen.homecenter.geofencing.domain

import com.ralmefen.homecenter.geofencing.application.GeofencingApplicationService
import com.ralmefen.homecenter.geofencing.application.GeofencingPersistence
import com.ralmefen.homecenter.geofencing.domain.model.DomainGeofencingEvent
import com.ralmefen.homecenter.geofencing.domain.model.Geofence
import com.ralmefen.homecenter.geofencing.domain.model.Transition

import java.util.Date

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

import timber.log.Timber

class GeofencingDomainService : KoinComponent {

    /**
     * All three collaborators are resolved lazily through Koin on first use.
     */
    private val geofencingApplicationService: GeofencingApplicationService by inject()
    private val geofencingPersistence: GeofencingPersistence by inject()

    private val geofenceEventHandler: GeofenceEventHandler by inject()

    fun start(geofences: List<Geofence>) {
        Timber.tag("GEOFENCING").v("GeofencingDomainService start()")
        removeAndAddNewGeofences(geofences)
    }

    /**
     * Re-registers only if geofencing was configured before and the list differs from the
     * persisted one. If nothing was ever configured, nothing happens here.
     */
    fun startOnAppStart(geofences: List<Geofence>) {
        Timber.tag("GEOFENCING").v("GeofencingDomainService startOnAppStart(" + geofences + ")")

        if (geofencingPersistence.isGeofencingConfigured()) {
            if (geofencesChanged(geofences)) removeAndAddNewGeofences(geofences)
        }
    }

    /**
     * Persistence cleanup runs in the callback, so it only happens once the application service
     * reports it has stopped.
     */
    fun stop() {
        geofencingApplicationService.stop {
            geofencingPersistence.cleanupStoppedGeofencing()
        }
    }

    fun handleNewEvent(domainGeofencingEvent: DomainGeofencingEvent) {
        // The lists are edited as mutable copies and written back once after all ids are
        // processed. If ids is null, they are still saved unchanged and polling is still
        // re-evaluated.
        val currentRingsCopy = geofencingPersistence.getGeofencesCurrentlyInsideRing().toMutableList()
        val currentFencesCopy = geofencingPersistence.getGeofencesCurrentlyInside().toMutableList()

        // An id containing "_RING" anywhere counts as a ring. A null transition matches no branch,
        // so that id is ignored.
        domainGeofencingEvent.ids?.forEach { geofenceId ->
            if (isExitRingEvent(domainGeofencingEvent.transition, geofenceId)) {
                handleExitRingEvent(geofenceId, currentRingsCopy)

            } else if (isEnterRingEvent(domainGeofencingEvent.transition, geofenceId)) {
                handleEnterRingEvent(geofenceId, currentRingsCopy)

            } else if (isEnterEvent(domainGeofencingEvent.transition, geofenceId)) {
                handleEnterEvent(geofenceId, currentFencesCopy, domainGeofencingEvent)

            } else if (isExitEvent(domainGeofencingEvent.transition, geofenceId)) {
                handleExitEvent(geofenceId, currentFencesCopy, domainGeofencingEvent)
            }
        }

        geofencingPersistence.saveGeofencesCurrentlyInside(currentFencesCopy)
        geofencingPersistence.saveGeofencesCurrentlyInsideRing(currentRingsCopy)

        startOrStopGpsPolling()
    }

    private fun handleExitEvent(
        id: String,
        geofencesInside: MutableList<String>,
        domainGeofencingEvent: DomainGeofencingEvent
    ) {
        logEvent("<---  EXIT RING", id)
        // removeAll drops every occurrence, because repeated enters can add the same id more than
        // once.
        geofencesInside.removeAll { it == id }

        if (domainGeofencingEvent.transition == Transition.Exit) {
            geofenceEventHandler.onNewEvent(id, false)
        }
    }

    private fun handleEnterEvent(
        id: String,
        geofencesInside: MutableList<String>,
        domainGeofencingEvent: DomainGeofencingEvent
    ) {
        logEvent("--->  ENTER", id)
        // The list does not check for duplicates. A second enter for the same id adds it again.
        geofencesInside.add(id)

        if (domainGeofencingEvent.transition == Transition.Enter) {
            geofenceEventHandler.onNewEvent(id, true)
        }
    }

    private fun handleEnterRingEvent(id: String, geofencesInsideRing: MutableList<String>) {
        logEvent("-> ENTER RING", id)
        geofencesInsideRing.add(id)
    }

    private fun handleExitRingEvent(
        id: String,
        geofencesInsideRing: MutableList<String>
    ) {
        logEvent("<- EXIT RING", id)
        geofencesInsideRing.removeAll { it == id }
    }

    private fun isExitRingEvent(transition: Transition?, requestId: String): Boolean {
        return (transition == Transition.Exit && requestId.contains("_RING"))
    }

    private fun isEnterRingEvent(transition: Transition?, requestId: String): Boolean {
        return (transition == Transition.Enter && requestId.contains("_RING"))
    }

    private fun isEnterEvent(transition: Transition?, requestId: String): Boolean {
        return (transition == Transition.Enter && !requestId.contains("_RING"))
    }

    private fun isExitEvent(transition: Transition?, requestId: String): Boolean {
        return (transition == Transition.Exit && !requestId.contains("_RING"))
    }

    // GPS polling runs while some ring is entered without its inner geofence being entered.
    private fun startOrStopGpsPolling() {
        // This reads persisted state, not the local copies. It therefore depends on handleNewEvent
        // saving both lists before calling it.
        val ringsCopy = geofencingPersistence.getGeofencesCurrentlyInsideRing()
        val fencesCopy = geofencingPersistence.getGeofencesCurrentlyInside()

        // Example: fences ["home"] map to ["home_RING"]. With rings ["home_RING", "work_RING"],
        // "work_RING" is unmatched, so polling starts and the method returns at the first such
        // ring. Polling stops only when every ring has its fence entered, including when no ring
        // is entered.
        val ringsMatchingFences = fencesCopy.map { buildRingID(it) }
        ringsCopy.forEach { ring ->
            if (ringsMatchingFences.contains(ring).not()) {
                Timber.tag("GEOFENCING").v("|> START GPS POLLING |> %s is only in RING", ring)
                geofencingApplicationService.startGpsPolling()
                return
            }
        }

        Timber.tag("GEOFENCING").v("[] STOP GPS POLLING []")
        geofencingApplicationService.stopGpsPolling()
    }

    private fun logEvent(event: String, id: String) {
        Timber.tag("GEOFENCING").v("%s | %s | %s", Date().toString(), id, event)
    }

    private fun geofencesChanged(geofences: List<Geofence>): Boolean {
        // List equality compares elements in order, so the same geofences in a different order
        // count as changed.
        return geofences != geofencingPersistence.getGeofences()
    }

    private fun removeAndAddNewGeofences(geofences: List<Geofence>) {
        logGeofences(geofences)

        // The steps are nested: stop, then clean up, then register the expanded list, then save
        // the original list. Because the unexpanded input is what gets saved, the comparison in
        // geofencesChanged can match it.
        geofencingApplicationService.stop {
            geofencingPersistence.cleanupStoppedGeofencing()

            geofencingApplicationService
                .startGeofencing(getGeofencesWithRingsAndMinimalRadius(geofences)) {
                    geofencingPersistence.saveGeofences(geofences)
                }
        }
    }

    private fun getGeofencesWithRingsAndMinimalRadius(geofences: List<Geofence>): List<Geofence> {
        // Example: radius 100 becomes a 300 fence plus a 2000 ring. Radius 2500 is registered
        // unchanged, with no ring.
        return enlargeRadius(300f, geofences) + createAdditionalRingGeofences(geofences)
    }

    private fun enlargeRadius(minRadius: Float, geofences: List<Geofence>): List<Geofence> {
        val result = mutableListOf<Geofence>()
        geofences.forEach { geofence ->
            if (geofence.radius > minRadius) {
                result.add(geofence)
            } else {
                result.add(
                    Geofence(
                        id = geofence.id,
                        latitude = geofence.latitude,
                        longitude = geofence.longitude,
                        radius = minRadius
                    )
                )
            }
        }

        return result
    }

    private fun createAdditionalRingGeofences(geofences: List<Geofence>): List<Geofence> {
        val result = mutableListOf<Geofence>()
        geofences.forEach { geofence ->
            if (geofence.radius < 2_000f) {
                result.add(
                    Geofence(
                        id = buildRingID(geofence.id),
                        latitude = geofence.latitude,
                        longitude = geofence.longitude,
                        radius = 2_000f
                    )
                )
            }
        }

        return result
    }

    /**
     * A null id yields "null_RING" through string templating.
     */
    private fun buildRingID(geofenceId: String?) = "${geofenceId}_RING"

    private fun logGeofences(geofences: List<Geofence>) {
        Timber.tag("GEOFENCING").v("GEOFENCES >>>>>>>>>>>")

        geofences.forEach {
            Timber.tag("GEOFENCING").v(it.toString())
        }

        Timber.tag("GEOFENCING").v("<<<<<<<<<<<< GEOFENCES END")
    }
}
