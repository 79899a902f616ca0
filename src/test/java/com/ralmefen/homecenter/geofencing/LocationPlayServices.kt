package com.ralmefen.homecenter.geofencing

import android.app.PendingIntent
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Google Play services' location API, an app a Robolectric device does not have: there the real clients' tasks fail
 * with API_NOT_CONNECTED (SERVICE_INVALID). These shadows answer as Play services does when it takes the call, and
 * keep what the app asked for.
 */
object LocationPlayServices {
    /**
     * Accumulates across addGeofences calls; removeGeofences empties it.
     */
    val fences = mutableListOf<Geofence>()
    var updates: Pair<LocationRequest, LocationCallback>? = null
    /**
     * Defaults to settings that satisfy the request.
     */
    var settings: Task<LocationSettingsResponse> = Tasks.forResult(LocationSettingsResponse())

    fun reset() {
        fences.clear()
        updates = null
        settings = Tasks.forResult(LocationSettingsResponse())
    }

    /** Radius in metres by request id, read from the geofence's own description. */
    fun radii() = fences.associate { it.requestId to Regex(" (\\d+)m,").find(it.toString())!!.groupValues[1].toInt() }
}

@Implements(value = GeofencingClient::class, isInAndroidSdk = false)
class ShadowGeofencingClient {
    @Implementation fun addGeofences(request: GeofencingRequest, intent: PendingIntent): Task<Void> =
        Tasks.forResult<Void>(null).also { LocationPlayServices.fences += request.geofences }

    /**
     * Removes every fence, whatever PendingIntent is passed.
     */
    @Implementation fun removeGeofences(intent: PendingIntent): Task<Void> =
        Tasks.forResult<Void>(null).also { LocationPlayServices.fences.clear() }
}

@Implements(value = FusedLocationProviderClient::class, isInAndroidSdk = false)
class ShadowFusedLocationProviderClient {
    /**
     * The looper is ignored. The callback is kept so tests can deliver locations themselves.
     */
    @Implementation fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper?): Task<Void> =
        Tasks.forResult<Void>(null).also { LocationPlayServices.updates = request to callback }

    @Implementation fun removeLocationUpdates(callback: LocationCallback): Task<Void> =
        Tasks.forResult<Void>(null).also { LocationPlayServices.updates = null }
}

@Implements(value = SettingsClient::class, isInAndroidSdk = false)
class ShadowSettingsClient {
    /**
     * Answers whatever task the test last set, successful or failed.
     */
    @Implementation fun checkLocationSettings(request: LocationSettingsRequest): Task<LocationSettingsResponse> = LocationPlayServices.settings
}
