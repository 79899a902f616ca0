/*
 * Hands every geofence broadcast, with its intent unchanged, to GeofenceTransitionJobIntentService
 * through enqueueWork and does no processing itself.
 */
package com.ralmefen.homecenter.geofencing.application.broadcastReceiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.ralmefen.homecenter.geofencing.application.GeofenceTransitionJobIntentService

class GeofenceBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        GeofenceTransitionJobIntentService.enqueueWork(context, intent)
    }
}
