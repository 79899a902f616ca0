/*
 * Turns app state such as scenes, heating zones and the wear-app acceptance flag into JSON
 * WearMessages and sends each one on a fixed path through the injected WearableApi. While the API
 * reports that it is not initialized, each serialized message is queued with its path.
 * MobileMessageApi calls onConnected once the client connects, and that replays the queue in
 * order.
 */
package com.ralmefen.homecenter.wear

import com.ralmefen.homecenter.utils.empty
import com.ralmefen.homecenter.wearcommons.model.HeatingZoneList
import com.ralmefen.homecenter.wearcommons.model.HeatingZoneListMessage
import com.ralmefen.homecenter.wearcommons.model.ScenesList
import com.ralmefen.homecenter.wearcommons.model.WearAppAcceptance
import com.ralmefen.homecenter.wearcommons.model.WearMessage
import com.ralmefen.homecenter.wearcommons.model.WearUpdatedHeatingZone
import com.google.gson.Gson
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import timber.log.Timber

class WearableApiModel : KoinComponent {

    private val gson: Gson by inject()
    private val wearableApi: WearableApi by inject()

    /**
     * Pairs of path and serialized JSON text, kept in the order they were sent while the API was
     * not ready.
     */
    private val messageQueue = ArrayList<Pair<String, String>>()

    fun sendWearAppEnabledStatus(isWearAppEnabled: Boolean) {
        Timber.tag("WEAR_APP").v("sendWearAppEnabledStatus")
        // This call passes a String, so it skips the WearMessage overload and goes straight to the
        // queueing send.
        send("/WEAR_APP_ACCEPTANCE", gson.toJson(WearMessage(true, gson.toJson(WearAppAcceptance(isWearAppEnabled)), String.empty())))
    }

    fun sendScenes(scenesList: ScenesList) {
        Timber.tag("WEAR_APP").v("sendScenes")
        send("/SCENES", WearMessage(true, gson.toJson(scenesList, ScenesList::class.java), String.empty()))
    }

    fun sendHeatingZones(zones: HeatingZoneList) {
        Timber.tag("WEAR_APP").v("send heating zones")
        // The WearMessage overload accepts a HeatingZoneListMessage, so that class is a
        // WearMessage subtype, and this message also carries zones.fahrenheit.
        send("/HEATING_ZONES", HeatingZoneListMessage(true, gson.toJson(zones, HeatingZoneList::class.java), zones.fahrenheit, String.empty()))
    }

    fun sendHeatingZone(zone: WearUpdatedHeatingZone) {
        Timber.tag("WEAR_APP").v("send heating zone")
        send("/UPDATE_HEATING_ZONE_RESPONSE", WearMessage(true, gson.toJson(zone, WearUpdatedHeatingZone::class.java), String.empty()))
    }

    internal fun send(path: String, message: WearMessage) {
        Timber.tag("WEAR_APP").v("send:\n$path\n$message")
        send(path, gson.toJson(message))
    }

    private fun send(path: String, text: String) {
        Timber.tag("WEAR_APP").v("send $path $text")

        if (wearableApi.isInitialized) {
            Timber.tag("WEAR_APP").v("send is initialized")
            wearableApi.sendMessage(path, text)
        } else {
            Timber.tag("WEAR_APP").v("send NOT initialized, adding to queue")
            messageQueue.add(Pair(path, text))
        }
    }

    fun onConnected() {
        Timber.tag("WEAR_APP").v("onConnected")
        sendAllMessagesFromQueue()
    }

    private fun sendAllMessagesFromQueue() {
        Timber.tag("WEAR_APP").v("sendAllMessagesFromQueue")
        // Take the queued messages out first so they are sent only once
        val pending = ArrayList(messageQueue)
        // If the API is still not ready, send puts each message back into the cleared queue. The
        // messages then stay queued once and are not replayed again in this same loop.
        messageQueue.clear()
        for (pair in pending) {
            send(pair.first, pair.second)
        }
    }
}
