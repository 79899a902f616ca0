/*
 * Checks single rules of the watch app rather than whole journeys. It covers the result filter of
 * the set-zone chain, the ranges offered by the temperature and time pickers, which message paths
 * become event bus events, lists with no scenes, and a countdown that ends before the phone is
 * connected. The unit-flag test builds its zone list with the phone-side WearableApiModel inside a
 * short-lived Koin context whose WearableApi records messages instead of sending them. The
 * captured message is then passed to the watch listener. Event checks register a plain object on
 * the default EventBus and compare the event order with the order of the replies fed in.
 */
package com.ralmefen.homecenter.wear

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import com.google.gson.Gson
import com.ralmefen.homecenter.R
import com.ralmefen.homecenter.wear.events.HeatingZonesEvent
import com.ralmefen.homecenter.wear.events.ScenesDownloadedEvent
import com.ralmefen.homecenter.wear.events.WearAcceptanceEvent
import com.ralmefen.homecenter.wear.events.responses.HeatingZoneUpdateEvent
import com.ralmefen.homecenter.wear.events.responses.SceneClickedEvent
import com.ralmefen.homecenter.wear.heatingZones.ActivityResultChecker
import com.ralmefen.homecenter.wear.heatingZones.TemperaturePickerActivity
import com.ralmefen.homecenter.wear.heatingZones.TimePickerActivity
import com.ralmefen.homecenter.wear.scenes.ProgressActivity
import com.ralmefen.homecenter.wear.scenes.ScenesListActivity
import com.ralmefen.homecenter.wearcommons.model.GetSceneData
import com.ralmefen.homecenter.wearcommons.model.HeatingZoneList
import com.ralmefen.homecenter.wearcommons.model.HeatingZoneListMessage
import com.ralmefen.homecenter.wearcommons.model.HeatingZoneViewModel
import com.ralmefen.homecenter.wearcommons.model.HeatingZoneViewModel.Mode
import com.ralmefen.homecenter.wearcommons.model.SceneViewModel
import com.ralmefen.homecenter.wearcommons.model.ScenesList
import com.ralmefen.homecenter.wearcommons.model.WearUpdatedHeatingZone
import de.greenrobot.event.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = WearApp::class, shadows = [PlayServices::class, DataItemAssets::class],
    instrumentedPackages = ["com.google.android.gms.common.api", "com.google.android.gms.wearable.internal.zzdf"])
class WatchRulesTest {
    private val service by lazy { Robolectric.buildService(WearMessageListenerService::class.java).create().get() }
    private val gson = Gson()
    /**
     * An intent carrying an empty WearUpdatedHeatingZone is enough to open the picker screens
     * directly, without going through the zone list.
     */
    private val zone = Intent().putExtra("extra_updated_heating_zone", WearUpdatedHeatingZone())

    @Before fun fresh() = freshWatch()

    @Test fun onlyAConfirmedResultOfTheSetZoneChainWithDataIsOkAndHandedUp() {
        val data = Intent()
        // Only request 16 with RESULT_OK and a non-null intent passes; the loop changes one of the
        // three values at a time and expects both checks to return false each time.
        assertTrue(ActivityResultChecker.isResultOk(16, Activity.RESULT_OK, data))
        assertTrue(ActivityResultChecker.shouldPropagate(16, Activity.RESULT_OK, data))
        for ((request, result, intent) in listOf(Triple(15, Activity.RESULT_OK, data), Triple(16, Activity.RESULT_CANCELED, data), Triple(16, Activity.RESULT_OK, null))) {
            assertFalse(ActivityResultChecker.isResultOk(request, result, intent))
            assertFalse(ActivityResultChecker.shouldPropagate(request, result, intent))
        }
    }

    /** The phone's own WearableApiModel makes the zone list, so its unit flag is the one the watch sees. */
    private fun phoneSendsZones(fahrenheit: Boolean) {
        // Collects every path and text the fake API is asked to send.
        val messages = mutableListOf<Pair<String, String>>()
        // Koin runs only for this call and is stopped in finally, so even a failed send leaves no
        // global context behind to make the next startKoin fail.
        startKoin {
            modules(module {
                single { Gson() }
                single<WearableApi> {
                    object : WearableApi {
                        override val isInitialized = true
                        override fun sendMessage(path: String, text: String) { messages += path to text }
                        /**
                         * Image requests are dropped, since only the zone list matters here.
                         */
                        override fun getSceneImage(body: String, getSceneData: GetSceneData) {}
                    }
                }
            })
        }
        try {
            WearableApiModel().sendHeatingZones(HeatingZoneList(listOf(HeatingZoneViewModel(1, "Hall", 20.0, 0, Mode.SCHEDULE)), fahrenheit))
        } finally {
            stopKoin()
        }
        // single() fails unless sendHeatingZones produced exactly one message.
        val (path, text) = messages.single()
        // The JSON text is parsed back into a HeatingZoneListMessage and fed to the watch as a
        // phone message on the same path.
        service.onMessageReceived(Phone.message(path, gson.fromJson(text, HeatingZoneListMessage::class.java)))
    }

    @Test fun theTemperaturePickerOffersTheRangeOfThePhonesUnitAndTheTimePickerOneToTwentyFourHours() {
        phoneSendsZones(fahrenheit = true)
        // Fahrenheit gives one row per degree from 39 to 86: 86 - 39 + 1 = 48 rows.
        val fahrenheit = start(TemperaturePickerActivity::class.java, zone).loadTemperatures()
        assertEquals(listOf(48, "39°", "86°"), listOf(fahrenheit.size, fahrenheit.first().label, fahrenheit.last().label))
        phoneSendsZones(fahrenheit = false)
        // Celsius gives 30 - 4 + 1 = 27 rows, so index i holds 4 + i degrees; index 17 is 21.0.
        val celsius = start(TemperaturePickerActivity::class.java, zone).loadTemperatures()
        assertEquals(listOf(27, "4°", "30°", 21.0), listOf(celsius.size, celsius.first().label, celsius.last().label, celsius[17].temperature))

        val hours = start(TimePickerActivity::class.java, zone).loadHours()
        // Row i is i + 1 hours in seconds: the first row is 3600 and the last is 24 x 3600 =
        // 86400.
        assertEquals(listOf(24, "1h", "24h", 3600, 86400), listOf(hours.size, hours.first().label, hours.last().label, hours.first().time, hours.last().time))
    }

    @Test fun theListenerPostsEachPathsReplyAsItsEventAndIgnoresOtherPaths() {
        val events = mutableListOf<Any>()
        // This EventBus finds handlers by the onEvent method name, so each overload receives only
        // its own event type.
        val subscriber = object {
            fun onEvent(e: WearAcceptanceEvent) { events += e }
            fun onEvent(e: ScenesDownloadedEvent) { events += e }
            fun onEvent(e: HeatingZonesEvent) { events += e }
            fun onEvent(e: SceneClickedEvent) { events += e }
            fun onEvent(e: HeatingZoneUpdateEvent) { events += e }
        }
        EventBus.getDefault().register(subscriber)
        service.onMessageReceived(Phone.reply("/WEAR_APP_ACCEPTANCE"))
        service.onMessageReceived(Phone.reply("/SCENES"))
        service.onMessageReceived(Phone.zones(false))
        // An error on the scene-click response path still posts a SceneClickedEvent, and that
        // event carries the phone's message text.
        service.onMessageReceived(Phone.error("/SCENE_CLICKED_RESPONSE", "Scene is disabled"))
        service.onMessageReceived(Phone.reply("/UPDATE_HEATING_ZONE_RESPONSE", WearUpdatedHeatingZone(4, Mode.VACATION, 12.0, 99)))
        // A reply on /GET_SCENES posts nothing, so exactly five events are expected, not six.
        service.onMessageReceived(Phone.reply("/GET_SCENES"))
        assertEquals(listOf("WearAcceptanceEvent", "ScenesDownloadedEvent", "HeatingZonesEvent", "SceneClickedEvent", "HeatingZoneUpdateEvent"), events.map { it.javaClass.simpleName })
        assertEquals("Scene is disabled", (events[3] as SceneClickedEvent).message)
        // The update event rebuilds the zone from the reply, with the end time shown as the text
        // '99'; the name stays null because the reply has no name.
        assertEquals("HeatingZoneViewModel{id=4, name='null', temperature=12.0, time='99', mode=VACATION}", (events[4] as HeatingZoneUpdateEvent).updatedZone.toString())
    }

    @Test fun aMissingOrEmptySceneListShowsNoScenesAndWristGesturesRunNothing() {
        val list = start(ScenesListActivity::class.java)
        // Sends NAVIGATE_NEXT and then NAVIGATE_IN, once before any list arrives and again after
        // each empty one.
        fun gestures() = listOf(KeyEvent.KEYCODE_NAVIGATE_NEXT, KeyEvent.KEYCODE_NAVIGATE_IN).forEach { list.onKeyDown(it, KeyEvent(KeyEvent.ACTION_DOWN, it)) }
        gestures()
        // A null scene list and an empty one both show the no_scenes text.
        for (scenes in listOf(null, emptyList<SceneViewModel>())) {
            service.onMessageReceived(Phone.reply("/SCENES", ScenesList(scenes, "HC-1")))
            idle()
            assertEquals(list.getString(R.string.no_scenes), list.text(R.id.errorText))
            gestures()
        }
        // None of the gestures started another screen.
        assertNull(shadowOf(list).nextStartedActivity)
    }

    @Test fun aCountdownThatEndsBeforeThePhoneIsConnectedShowsItUnreachable() {
        // The connect delay of 3000 ms is longer than the 1700 ms given to the countdown, so the
        // screen shows no_nodes instead of a result.
        PlayServices.connectDelayMs = 3000
        // The run request arrives as JSON with the same shape that a tap on a scene row sends.
        val progress = start(ProgressActivity::class.java, Intent().putExtra("RUN_SCENE_DATA", """{"sceneId":12,"hcSerializedName":"HC-1"}"""))
        idle(1700)
        assertEquals(progress.getString(R.string.no_nodes), progress.text(R.id.message))
    }
}
