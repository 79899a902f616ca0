/*
 * Runs a service that asks the fused location provider for high-accuracy updates at the interval
 * set in the injected GeofencingConfig, and refreshes an ongoing notification on each fix.
 * onCreate builds the notification manager, provider client, callback, request and a handler on a
 * background thread. onStartCommand can run once per start request: each time it re-enters the
 * foreground and requests updates. onDestroy stops the updates, removes the notification and stops
 * the handler thread. On Android O and later the notification channel is created before every
 * startForeground call.
 */
package com.ralmefen.homecenter.geofencing.application.locationpolling

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import com.ralmefen.homecenter.geofencing.R
import com.ralmefen.homecenter.geofencing.domain.model.GeofencingConfig
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import org.koin.android.ext.android.inject
import timber.log.Timber
import java.util.Date

/**
 * Service that polls the user location periodically.
 */
class LocationPollingApplicationService : Service() {

    /**
     * Resolved lazily by Koin; it supplies the polling interval and the notification's title, text
     * and icon.
     */
    private val geofencingConfig: GeofencingConfig by inject()

    /**
     * These start as null and are set in onCreate, so the other methods reach them through safe
     * calls.
     */
    private var fusedLocationClient: FusedLocationProviderClient? = null
    private var locationCallback: LocationCallback? = null
    private var locationRequest: LocationRequest? = null
    private var serviceHandler: Handler? = null
    private var notificationManager: NotificationManager? = null

    override fun onCreate() {
        Timber.tag(LOG_TAG).v("Location polling service onCreate()")
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        startOnForegroundOnAndroidO()

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                super.onLocationResult(locationResult)
                onNewLocation(locationResult.lastLocation)
            }
        }

        locationRequest = createLocationRequest()
        // The handler runs on its own started background thread; onDestroy clears its pending
        // callbacks and messages and quits the thread.
        serviceHandler = Handler(createHandlerThread().looper)
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        Timber.tag(LOG_TAG).v("LocationPollingApplicationService onStartCommand")
        // Calling startForeground again with the same ID updates the existing foreground
        // notification instead of adding a second one.
        startOnForegroundOnAndroidO()

        requestLocationUpdates()
        // If the system kills the service after this returns, it is not recreated until something
        // starts it again.
        return Service.START_NOT_STICKY
    }

    // Creates an empty, separate background thread
    private fun createHandlerThread(): HandlerThread {
        val handlerThread = HandlerThread(HANDLER_TAG)
        handlerThread.start()
        return handlerThread
    }

    // On Android O and later, creates the notification channel and runs the service in the foreground
    private fun startOnForegroundOnAndroidO() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel()
            Timber.tag(LOG_TAG).v("Calling startOnForeground() inside location polling service.")
            startForeground(NOTIFICATION_ID, getNotification())
        }
    }

    /**
     * Sets the location request parameters.
     */
    private fun createLocationRequest(): LocationRequest {
        val locationRequest = LocationRequest()
        locationRequest.interval = geofencingConfig.gpsPollingInterval
        // The value is halved with integer division, for example 10000 ms gives 5000 ms and 1001
        // gives 500. Fixes requested by other clients can therefore arrive up to twice as often as
        // the polling interval.
        locationRequest.fastestInterval = geofencingConfig.gpsPollingInterval / 2
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        return locationRequest
    }

    private fun onNewLocation(location: Location) {
        Timber.tag(LOG_TAG)
            .v("LocationPollingApplicationService onNewLocation: " + Date().toString() + " | " + location)
        // Posting again under the same ID replaces the shown notification, so its timestamp moves
        // to the time of this fix.
        notificationManager?.notify(NOTIFICATION_ID, getNotification())
    }

    override fun onBind(intent: Intent): IBinder? {
        // Returning null means bindService callers cannot connect; the service is driven only
        // through start requests.
        Timber.tag(LOG_TAG).v("LocationPollingApplicationService onBind. This service does not support binding.")
        return null
    }

    override fun onDestroy() {
        Timber.tag(LOG_TAG).v("LocationPollingApplicationService onDestroy, should cancel notification")
        // Updates are removed first; otherwise a late fix could call onNewLocation and post the
        // notification again after it was cancelled.
        removeLocationUpdates()
        notificationManager?.cancel(NOTIFICATION_ID)
        // Pending work is cleared before quitSafely, which would otherwise still run messages that
        // are already due.
        serviceHandler?.removeCallbacksAndMessages(null)
        serviceHandler?.looper?.quitSafely()
    }

    /**
     * Makes a request for location updates.
     */
    private fun requestLocationUpdates() {
        Timber.tag(LOG_TAG).v("LocationPollingApplicationService requestLocationUpdates()")
        try {
            // Looper.myLooper() is the looper of the thread running onStartCommand, so callbacks
            // arrive on that thread, not on serviceHandler. Without location permission this
            // throws SecurityException; it is logged, and the service keeps running without
            // updates.
            fusedLocationClient?.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper())
        } catch (unlikely: SecurityException) {
            Timber.e(unlikely, "Lost location permission. Could not request updates")
        }
    }

    /**
     * Removes location updates.
     */
    private fun removeLocationUpdates() {
        Timber.tag(LOG_TAG).v("LocationPollingApplicationService removeLocationUpdates()")
        try {
            fusedLocationClient?.removeLocationUpdates(locationCallback)
        } catch (unlikely: SecurityException) {
            Timber.tag(LOG_TAG).e(unlikely, "LocationPollingApplicationService Lost location permission. Could not remove updates")
        }

    }

    // Android O requires a Notification Channel.
    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel() {
        // This runs on every foreground start, but creating a channel whose ID already exists does
        // not add a duplicate.
        val name = getString(R.string.channel_name)
        // Create the channel for the notification
        val notificationChannel =
            NotificationChannel(NOTIFICATION_CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW)

        // Set the Notification Channel for the Notification Manager.
        notificationManager?.createNotificationChannel(notificationChannel)
    }

    // Builds the ongoing location polling notification.
    private fun getNotification(): Notification {
        val intent = Intent(this, LocationPollingApplicationService::class.java)
        intent.putExtra(EXTRA_STARTED_FROM_NOTIFICATION, true)
        val builder = NotificationCompat.Builder(this)
        // Add the notification contents
            .setContentTitle(geofencingConfig.gpsPollingNotificationTitle)
            .setContentText(geofencingConfig.gpsPollingNotificationContent)
            .setOngoing(true)
            .setPriority(Notification.PRIORITY_MAX)
            .setSmallIcon(geofencingConfig.gpsPollingNotificationMipmapId)
            .setTicker(geofencingConfig.gpsPollingNotificationTitle)
            .setWhen(System.currentTimeMillis())


        // Set the Channel ID for Android O.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(NOTIFICATION_CHANNEL_ID) // Channel ID
        }
        return builder.build()
    }

    companion object {
        private const val LOG_TAG = "GEOFENCING"
        /**
         * startForeground, notify and cancel all use this one ID, so they act on the same
         * notification.
         */
        private const val NOTIFICATION_ID = 2345678
        private const val EXTRA_STARTED_FROM_NOTIFICATION =
            "com.ralmefen.homecenter.geofencing.application.locationpolling.started_from_notification"
        /**
         * Gives the handler's background thread a readable name.
         */
        private val HANDLER_TAG = LocationPollingApplicationService::class.java.simpleName
        private const val NOTIFICATION_CHANNEL_ID = "channel_location_polling"
    }
}
