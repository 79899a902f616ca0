/*
 * Checks whether the device location settings can serve a high-accuracy location request, and
 * reports the result to a React Native promise. verifyLocationConfiguration sends the check
 * through the Play services settings client. Its completion listener resolves the promise with
 * true on success, or rejects it with a status code string. When the settings need user action and
 * fixConfiguration is set, fixLocationConfiguration shows the system resolution dialog on the
 * given activity instead. It uses GeofencingBridge's request code, so the user's choice comes back
 * as that activity's result.
 */
package com.ralmefen.homecenter.geofencing

import android.app.Activity
import android.content.Context
import android.content.IntentSender

import com.facebook.react.bridge.Promise
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.tasks.Task
import com.ralmefen.homecenter.geofencing.bridge.GeofencingBridge

import org.koin.core.component.KoinComponent

import timber.log.Timber

class GeofencingManager(private val context: Context) : KoinComponent {

    fun verifyLocationConfiguration(currentActivity: Activity, promise: Promise, fixConfiguration: Boolean) {
        var locationRequest = LocationRequest()
        var builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY))
        val client: SettingsClient = LocationServices.getSettingsClient(context)

        val task: Task<LocationSettingsResponse> = client.checkLocationSettings(builder.build())
        task.addOnCompleteListener { completedTask ->
            try {
                // getResult rethrows a failed check as ApiException, so reaching the next line
                // means the current settings already meet the request.
                completedTask.getResult(ApiException::class.java)
                Timber.tag("LOCATION").v("SUCCESS")
                promise.resolve(true)
            } catch (exception: ApiException) {
                Timber.tag("LOCATION").v("EXCEPTION")
                exception.printStackTrace()
                // Rejections use the numeric status constant as a string for the code and the
                // constant's name as the message.
                when (exception.statusCode) {
                    LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> {
                        if (fixConfiguration) {
                            fixLocationConfiguration(exception, currentActivity)
                        } else {
                            promise.reject(LocationSettingsStatusCodes.RESOLUTION_REQUIRED.toString(), "RESOLUTION_REQUIRED")
                        }
                    }

                    LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> {
                        promise.reject(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE.toString(), "SETTINGS_CHANGE_UNAVAILABLE")
                    }
                    else -> {
                        // Every other status is collapsed into CommonStatusCodes.ERROR, so callers
                        // cannot tell those cases apart.
                        promise.reject(CommonStatusCodes.ERROR.toString(), "ERROR")
                    }
                }
            }
        }
    }

    /**
     * If the intent cannot be sent, or the exception is not a ResolvableApiException, the error is
     * only logged to Timber.
     */
    private fun fixLocationConfiguration(exception: ApiException?, currentActivity: Activity) {
        try {
            Timber.tag("LOCATION").v("startResolutionForResult")
            (exception as ResolvableApiException).startResolutionForResult(currentActivity, GeofencingBridge.RESOLVE_LOCATION_SETTINGS_REQUEST_CODE)
        } catch (e: IntentSender.SendIntentException) {
            Timber.e(e)
        } catch (e: ClassCastException) {
            Timber.e(e)
        }
    }
}
