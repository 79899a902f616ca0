/*
 * Drives the geofencing feature end to end on Robolectric. The inputs are JS calls into
 * GeofencingBridge, boot and geofence broadcasts, the polling service and the location-settings
 * promises. Each test checks what reaches the shadowed Play services clients,
 * GeofencingPersistence, the started and stopped services and the JS requests. The shadows record
 * into the process-wide LocationPlayServices object, which is reset before each test. Most steps
 * call idle() because the tested code finishes in callbacks queued on the main looper. A second
 * class runs without the shadows to see how a failure from the real client is handled.
 */
package com.ralmefen.homecenter.geofencing

import android.app.Activity
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.queue.MessageQueueThread
import com.facebook.react.bridge.queue.ReactQueueConfiguration
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.tasks.Tasks
import com.ralmefen.homecenter.AppTest
import com.ralmefen.homecenter.Js
import com.ralmefen.homecenter.R
import com.ralmefen.homecenter.waitFor
import com.ralmefen.homecenter.geofencing.application.GeofenceTransitionJobIntentService
import com.ralmefen.homecenter.geofencing.application.GeofencingPersistence
import com.ralmefen.homecenter.geofencing.application.broadcastReceiver.BootCompletedBroadcastReceiver
import com.ralmefen.homecenter.geofencing.application.broadcastReceiver.GeofenceBroadcastReceiver
import com.ralmefen.homecenter.geofencing.application.locationpolling.LocationPollingApplicationService
import com.ralmefen.homecenter.geofencing.bridge.GeofencingBridge
import com.ralmefen.homecenter.geofencing.domain.GeofencingDomainService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.lang.reflect.Proxy
import timber.log.Timber
import java.time.Duration
import com.ralmefen.homecenter.geofencing.domain.model.Geofence as Fence

/**
 * Three fences: home below 300 m, office at exactly 2000 m, and shop with no radius, which the
 * first test expects to be saved as 300.
 */
private const val FENCES = """[{"id":"home","latitude":50.06,"longitude":19.94,"radius":150},
    {"id":"office","latitude":50.02,"longitude":19.90,"radius":2000},{"id":"shop","latitude":50.08,"longitude":19.99}]"""

/**
 * Replaces the Play services geofencing, fused location and settings clients with the recording
 * shadows for every test in this class.
 */
@Config(shadows = [ShadowGeofencingClient::class, ShadowFusedLocationProviderClient::class, ShadowSettingsClient::class])
class GeofencingTest : AppTest() {
    /**
     * Both getters ask Koin on each access rather than holding an instance.
     */
    private val persistence get() = GlobalContext.get().get<GeofencingPersistence>()
    private val domain get() = GlobalContext.get().get<GeofencingDomainService>()
    /**
     * Lazy, so the bridge is built on its first use within a test.
     */
    private val bridge by lazy { GeofencingBridge(ReactApplicationContext(app)) }
    /**
     * Runs every task queued on the main looper, so callbacks the tested code posted there have
     * run before the next assert.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * LocationPlayServices outlives a single test, so the fences, updates and settings answer an
     * earlier test left behind are cleared.
     */
    @Before fun noFences() = LocationPlayServices.reset()

    @Test fun jsStartRegistersEachFenceAtLeast300MetresWithA2000MetreRingUnder2000AndSavesTheList() {
        bridge.start(FENCES)
        idle()
        // Home's 150 is raised to 300, office stays at 2000 and shop, which has no radius, gets
        // 300. Only the two fences under 2000 get a 2000 m ring, named with the id plus "_RING";
        // office gets none.
        assertEquals(mapOf("home" to 300, "office" to 2000, "shop" to 300, "home_RING" to 2000, "shop_RING" to 2000), LocationPlayServices.radii())
        // The saved list keeps home's own 150 m rather than the 300 it was registered with, while
        // shop is saved with 300.
        assertEquals(listOf(Fence("home", 50.06, 19.94, 150f), Fence("office", 50.02, 19.90, 2000f), Fence("shop", 50.08, 19.99, 300f)), persistence.getGeofences())

        // A null list changes nothing: all five registered fences stay.
        bridge.start(null)
        idle()
        assertEquals(5, LocationPlayServices.fences.size)
        // An entry missing longitude and radius makes the whole list unusable: every fence is
        // expected to be removed and an empty list saved.
        bridge.start("""[{"id":"home","latitude":50.06}]""")
        idle()
        assertEquals(listOf<Geofence>(), LocationPlayServices.fences)
        assertEquals(listOf<Fence>(), persistence.getGeofences())

        bridge.start(FENCES)
        idle()
        // Stop must remove the fences, clear the saved list and stop the polling service.
        bridge.stop()
        idle()
        assertEquals(listOf<Geofence>(), LocationPlayServices.fences)
        assertEquals(listOf<Fence>(), persistence.getGeofences())
        assertEquals(LocationPollingApplicationService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    /**
     * startOnAppStart registers nothing when nothing is saved or when the JSON matches the saved
     * list, and registers again only when the list differs.
     */
    @Test fun startOnAppStartReregistersOnlyAConfiguredAndChangedList() {
        bridge.startOnAppStart(FENCES)
        idle()
        assertTrue(LocationPlayServices.fences.isEmpty())
        bridge.start(FENCES)
        idle()
        // Clearing only the shadow's record makes any new registration visible, while the saved
        // list stays as it was.
        LocationPlayServices.fences.clear()
        bridge.startOnAppStart(FENCES)
        idle()
        assertTrue(LocationPlayServices.fences.isEmpty())
        // Only home's radius contains "150", so the new list differs only in home going to 500,
        // which is above the 300 minimum and registered as given.
        bridge.startOnAppStart(FENCES.replace("150", "500"))
        idle()
        assertEquals(500, LocationPlayServices.radii()["home"])
    }

    /**
     * Feeds a transition through the real path. GeofenceBroadcastReceiver must schedule exactly
     * one job for GeofenceTransitionJobIntentService, whose work is then run at once on the test
     * thread.
     */
    private fun transition(type: Int, vararg ids: String) {
        // Transition types 3 is enter plus exit, and expiration -1 means the fence never expires.
        val fences = ids.map { Geofence.Builder().setRequestId(it).setCircularRegion(50.0, 19.0, 300f).setTransitionTypes(3).setExpirationDuration(-1).build() }
        // As Play services sends it: the transition and each triggering fence as a marshalled parcel.
        val intent = Intent().putExtra("com.google.android.location.intent.extra.transition", type)
            .putExtra("com.google.android.location.intent.extra.geofence_list", ArrayList(fences.map { fence ->
                Parcel.obtain().let { (fence as Parcelable).writeToParcel(it, 0); it.marshall().also { _ -> it.recycle() } } }))
        GeofenceBroadcastReceiver().onReceive(app, intent)
        // single() fails the test if the receiver left no pending job or more than one.
        val job = (app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).allPendingJobs.single()
        assertEquals(GeofenceTransitionJobIntentService::class.java.name, job.service.className)
        // The system would now run the job's work; JobIntentService hands it to onHandleWork.
        val service = Robolectric.buildService(GeofenceTransitionJobIntentService::class.java).create().get()
        // onHandleWork is protected, so it is called by reflection with the same intent, and the
        // transition is fully handled before transition() returns.
        GeofenceTransitionJobIntentService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java).apply { isAccessible = true }.invoke(service, intent)
    }

    /**
     * Takes one entry from each of the shadow's started and stopped queues and reports "start" if
     * a start was queued, else "stop", else null. Both queues are consumed on every call, so a
     * start and a stop queued together read as "start".
     */
    private fun polling(): String? {
        val started = shadowOf(app).nextStartedService?.component?.className
        val stopped = shadowOf(app).nextStoppedService?.component?.className
        return if (started != null) "start" else if (stopped != null) "stop" else null
    }

    @Test fun transitionsUpdateTheInsideListsDispatchFenceEventsAndPollWhileOnlyInARing() {
        bridge.start(FENCES)
        idle()
        // Drains the stop requests left by start(), so later polling() calls see only the ones
        // caused by transitions.
        while (shadowOf(app).nextStoppedService != null) Unit
        // Inside two rings and no fence: both rings are listed and polling is requested.
        transition(Geofence.GEOFENCE_TRANSITION_ENTER, "home_RING", "shop_RING")
        assertEquals(listOf("home_RING", "shop_RING"), persistence.getGeofencesCurrentlyInsideRing())
        assertEquals("start", polling())

        // The expectations follow one rule: polling runs while some entered ring's own fence is
        // not entered. Here shop_RING without shop keeps polling on, and the ENTER for home goes
        // to JS as a geofence request with id 1.
        transition(Geofence.GEOFENCE_TRANSITION_ENTER, "home")
        assertEquals("""{"method":"geofence","params":["home","ENTER"],"id":1,"source":"geofencing"}""", Js.nextRequest().toString())
        assertEquals(listOf("home"), persistence.getGeofencesCurrentlyInside())
        assertEquals("start", polling())
        // The only ring left is now home_RING, with home inside it, so polling stops.
        transition(Geofence.GEOFENCE_TRANSITION_EXIT, "shop_RING")
        assertEquals("stop", polling())

        // An EXIT from an inner fence reaches JS as LEAVE, and being in home_RING without home
        // restarts polling.
        transition(Geofence.GEOFENCE_TRANSITION_EXIT, "home")
        assertEquals("""["home","LEAVE"]""", Js.nextRequest()["params"].toString())
        assertEquals("start", polling())
        // A DWELL for home still reads as start, and the next line checks that it queued no
        // further start.
        transition(Geofence.GEOFENCE_TRANSITION_DWELL, "home")
        assertEquals("start", polling())
        assertNull(shadowOf(app).peekNextStartedService())
        // Leaving the last ring empties both lists and stops polling.
        transition(Geofence.GEOFENCE_TRANSITION_EXIT, "home_RING")
        assertEquals(listOf<String>() to listOf<String>(), persistence.getGeofencesCurrentlyInside() to persistence.getGeofencesCurrentlyInsideRing())
        assertEquals("stop", polling())
    }

    /**
     * The service is started directly rather than through the bridge.
     */
    @Test fun pollingServiceGoesForegroundAsksForUpdatesRefreshesOnEachLocationAndCancelsWhenDestroyed() {
        val controller = Robolectric.buildService(LocationPollingApplicationService::class.java, Intent()).create().startCommand(0, 1)
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        val notification = shadowOf(controller.get()).lastForegroundNotification
        assertEquals("Home Center" to "Geofencing", notification.extras.getString("android.title") to notification.extras.getString("android.text"))
        assertEquals(R.mipmap.ic_notification, notification.smallIcon.resId)
        assertEquals("Location polling", app.getSystemService(NotificationManager::class.java).getNotificationChannel("channel_location_polling").name)
        val (request, callback) = LocationPlayServices.updates!!
        // Updates every 60 s, at most every 30 s, at high accuracy.
        assertEquals(Triple(60000L, 30000L, LocationRequest.PRIORITY_HIGH_ACCURACY), Triple(request.interval, request.fastestInterval, request.priority))

        // 2345678 is the id the notification is read under. Advancing the clock 60 s and then
        // delivering one location must repost it with a later timestamp.
        val first = manager.getNotification(2345678).`when`
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        callback.onLocationResult(LocationResult.create(listOf(Location("gps"))))
        assertTrue(manager.getNotification(2345678).`when` > first)

        // Destroying the service must cancel that notification and remove the location updates,
        // which the shadow records by setting them to null.
        controller.destroy()
        assertNull(manager.getNotification(2345678))
        assertNull(LocationPlayServices.updates)
    }

    /**
     * Each call on a promise() proxy appends "method args", so resolve(true) reads "resolve true"
     * and reject(code, message) reads "reject code, message".
     */
    private val settled = mutableListOf<String>()
    private fun promise() = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Promise::class.java)) { _, method, args ->
        settled.add("${method.name} ${args.joinToString()}")
    } as Promise

    @Test fun locationSettingsAnswersBecomeThePromiseResultsAndTheResolutionResultAnEvent() {
        val context = ReactApplicationContext(app)
        // Claims to be on the queue thread and runs each posted Runnable at once, so work sent to
        // any queue finishes inside the calling method.
        val mainQueue = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(MessageQueueThread::class.java)) { _, method, args ->
            when (method.name) { "isOnThread" -> true; "runOnQueue" -> (args[0] as Runnable).run().let { true }; else -> null }
        }
        val events = mutableListOf<String>()
        // Records each emitted event as "name payload".
        val emitter = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)) { _, _, args -> events.add("${args[0]} ${args[1]}") }
        // What React Native's instance gives the context: its queues and JS modules (here only the event emitter).
        context.initializeWithInstance(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(CatalystInstance::class.java)) { _, method, _ ->
            when (method.name) {
                "getReactQueueConfiguration" -> Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ReactQueueConfiguration::class.java)) { _, _, _ -> mainQueue }
                "getJSModule" -> emitter
                else -> null
            }
        } as CatalystInstance)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Gives the context a current activity, which starting the resolution for a result needs.
        context.onHostResume(activity)
        val geofencing = GeofencingBridge(context)
        val resolution = PendingIntent.getActivity(app, 0, Intent("android.settings.LOCATION_SOURCE_SETTINGS"), PendingIntent.FLAG_IMMUTABLE)
        // Four settings answers in turn: success, a resolvable RESOLUTION_REQUIRED carrying the
        // settings PendingIntent, SETTINGS_CHANGE_UNAVAILABLE and an internal error.
        listOf(Tasks.forResult(null), Tasks.forException(ResolvableApiException(Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, "", resolution))),
            Tasks.forException(ApiException(Status(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE))), Tasks.forException(ApiException(Status.RESULT_INTERNAL_ERROR))
        ).forEach {
            @Suppress("UNCHECKED_CAST")
            LocationPlayServices.settings = it as com.google.android.gms.tasks.Task<com.google.android.gms.location.LocationSettingsResponse>
            geofencing.isLocationConfiguredForGeofencing(promise())
            idle()
        }
        // Success resolves true, and each failure rejects with its status code as a number and the
        // status name as the message.
        assertEquals(listOf("resolve true", "reject 6, RESOLUTION_REQUIRED", "reject 8502, SETTINGS_CHANGE_UNAVAILABLE", "reject 13, ERROR"), settled)

        LocationPlayServices.settings = Tasks.forException(ResolvableApiException(Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, "", resolution)))
        // With a resolvable failure, ensureLocationConfigurationIsSufficient settles no promise;
        // instead it starts the resolution for a result under request code 2635.
        geofencing.ensureLocationConfigurationIsSufficient(promise())
        idle()
        assertEquals(4, settled.size)
        assertEquals(2635, shadowOf(activity).nextStartedActivityForResult.requestCode)
        // OK and CANCELED are emitted by name, and any other result code, here 7, is emitted as
        // ERROR. A result under a different request code emits nothing.
        listOf(Activity.RESULT_OK, Activity.RESULT_CANCELED, 7).forEach { context.onActivityResult(activity, 2635, it, null) }
        context.onActivityResult(activity, 1, Activity.RESULT_OK, null)
        assertEquals(listOf("LOCATION_CONFIGURATION_RESOLVER_RESPONSE OK", "LOCATION_CONFIGURATION_RESOLVER_RESPONSE CANCELED",
            "LOCATION_CONFIGURATION_RESOLVER_RESPONSE ERROR"), events)
    }

    /**
     * Fences are registered again only on ACTION_BOOT_COMPLETED and only when some are saved. With
     * nothing saved, or on LOCKED_BOOT_COMPLETED, the shadow stays empty.
     */
    @Test fun afterRebootTheStoredFencesAreRegisteredAgain() {
        BootCompletedBroadcastReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
        assertTrue(LocationPlayServices.fences.isEmpty())
        // Only the fence itself is saved, yet its ring is expected to come back too.
        persistence.saveGeofences(listOf(Fence("home", 50.06, 19.94, 150f)))
        BootCompletedBroadcastReceiver().onReceive(app, Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED))
        idle()
        assertTrue(LocationPlayServices.fences.isEmpty())
        BootCompletedBroadcastReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
        assertEquals(setOf("home", "home_RING"), LocationPlayServices.radii().keys)
    }
}

/**
 * Without the shadows the real GeofencingClient runs. Its failed task is expected to reach Timber
 * as an ApiException, and the list must not be saved.
 */
class GeofencingWithoutPlayServicesTest : AppTest() {
    @Test fun startEndsAtTheGeofencingClientWhosePlayServicesIsMissing() {
        val failures = mutableListOf<Throwable>()
        // Collects the throwable of each logged line; start() returns before the failure arrives,
        // so the test then waits for it.
        Timber.plant(object : Timber.Tree() {
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) { t?.let { failures.add(it) } }
        })
        GlobalContext.get().get<GeofencingDomainService>().start(listOf(Fence("home", 50.06, 19.94, 150f)))
        waitFor { failures.isNotEmpty() }
        // Timber's trees are global, so this one is removed before asserting.
        Timber.uprootAll()
        // 17 is the status code the unshadowed client's task fails with on this device.
        assertEquals(17, (failures.single() as ApiException).statusCode)
        assertEquals(listOf<Fence>(), GlobalContext.get().get<GeofencingPersistence>().getGeofences())
    }
}
