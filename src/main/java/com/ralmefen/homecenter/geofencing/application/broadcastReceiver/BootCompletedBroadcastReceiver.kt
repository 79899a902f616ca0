/*
 * On boot, reads the stored geofences from the injected persistence and, if there are any, passes
 * them to the injected domain service to start monitoring. Both dependencies are resolved through
 * Koin only when first used inside onReceive. Broadcasts with any other action are logged and
 * ignored.
 */
package com.ralmefen.homecenter.geofencing.application.broadcastReceiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.ralmefen.homecenter.geofencing.application.GeofencingPersistence
import com.ralmefen.homecenter.geofencing.domain.GeofencingDomainService
import com.ralmefen.homecenter.geofencing.domain.model.Geofence
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import timber.log.Timber

const val TAG: String = "GEOFENCING"

class BootCompletedBroadcastReceiver : BroadcastReceiver(), KoinComponent {
    private val geofencingDomainService: GeofencingDomainService by inject()
    private val persistence: GeofencingPersistence by inject()

    override fun onReceive(context: Context, intent: Intent) {
        Timber.tag(TAG).v("BootCompletedBroadcastReceiver onReceive")
        if (Intent.ACTION_BOOT_COMPLETED == intent.action) {
            persistence.getGeofences().let {
                // With an empty list start is never called, so a device with no stored geofences
                // starts nothing after a reboot.
                if (it.isNotEmpty()) {
                    Timber.tag(TAG).v("BootCompletedBroadcastReceiver starting service")
                    geofencingDomainService.start(it)
                }
            }
        }
    }
}
