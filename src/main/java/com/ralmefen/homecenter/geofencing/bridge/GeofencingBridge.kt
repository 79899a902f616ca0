package com.ralmefen.homecenter.geofencing.bridge

import android.app.Activity
import android.content.Intent

import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.android.gms.common.api.CommonStatusCodes
import com.ralmefen.homecenter.geofencing.GeofencingManager
import com.ralmefen.homecenter.geofencing.domain.GeofencingDomainService
import com.ralmefen.homecenter.geofencing.toGeofences

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

import timber.log.Timber

/**
 * React Native bridge for geofencing module.
 *
 * - translates react-parameters (e.g. Geofence) from String to inner object model
 * - forwards location configuration results to React as events
 */
class GeofencingBridge constructor(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext), ActivityEventListener, KoinComponent {

  private val geofencingManager: GeofencingManager by inject()
  private val geofencingDomainService: GeofencingDomainService by inject()

  companion object {
    /**
     * Value for identifying the activity in the [Activity.onActivityResult] method.
     */
    const val RESOLVE_LOCATION_SETTINGS_REQUEST_CODE = 2635
  }

  init {
    // Registering in the constructor makes this module receive every activity result, so
    // onActivityResult must ignore request codes other than its own.
    reactContext.addActivityEventListener(this)
  }

  override fun getName(): String {
    return javaClass.simpleName
  }

  /**
   * Requests the activation of the given geofences.
   */
  @ReactMethod
  fun start(geofences: String?) {
    Timber.v("NATIVE - startGeofencing($geofences)")
    // A null payload from React is dropped silently and no geofences are started.
    geofences?.let {
      geofencingDomainService.start(geofences.toGeofences())
    }
  }

  /**
   * Requests the activation of the given geofences when the app starts.
   */
  @ReactMethod
  fun startOnAppStart(geofences: String?) {
    Timber.v("NATIVE - startOnAppStart($geofences)")
    geofences?.let {
      geofencingDomainService.startOnAppStart(it.toGeofences())
    }
  }

  @ReactMethod
  fun stop() {
    Timber.v("NATIVE - stop()")
    geofencingDomainService.stop()
  }

  @ReactMethod
  fun isLocationConfiguredForGeofencing(promise: Promise) {
    Timber.tag("LOCATION").v("isLocationConfiguredForGeofencing")
    // With no current activity the check cannot run, so the promise is rejected as an error.
    currentActivity?.let {
      // Passing false only checks the configuration, while the sibling method passes true to let
      // the manager try to resolve it.
      geofencingManager.verifyLocationConfiguration(it, promise, false)
    } ?: promise.reject(CommonStatusCodes.ERROR.toString(), "ERROR")
  }

  @ReactMethod
  fun ensureLocationConfigurationIsSufficient(promise: Promise) {
    Timber.tag("LOCATION").v("verifyLocationConfiguration")
    currentActivity?.let {
      geofencingManager.verifyLocationConfiguration(it, promise, true)
    } ?: promise.reject(CommonStatusCodes.ERROR.toString(), "ERROR")
  }

  /**
   * Forwards the result of the location settings request to React as a status event.
   */
  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    when (requestCode) {
      // Results for any other request code fall through the outer when and emit nothing.
      RESOLVE_LOCATION_SETTINGS_REQUEST_CODE -> {
        when (resultCode) {
          Activity.RESULT_OK -> notifyReactAboutLocationConfigurationChanges("OK")
          Activity.RESULT_CANCELED -> notifyReactAboutLocationConfigurationChanges("CANCELED")
          else -> notifyReactAboutLocationConfigurationChanges("ERROR")
        }
      }
    }
  }

  /**
   * The status goes out as an event rather than a promise result, so React must listen for this
   * event name to learn the outcome.
   */
  private fun notifyReactAboutLocationConfigurationChanges(status: String) {
    Timber.tag("LOCATION").v("onActivityResult $status")
    reactContext
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
          .emit("LOCATION_CONFIGURATION_RESOLVER_RESPONSE", status)
  }

  /**
   * This method is needed as a part of the ActivityEventListener,
   * not used in this implementation
   */
  override fun onNewIntent(intent: Intent?) {
    // no need to handle
  }
}
