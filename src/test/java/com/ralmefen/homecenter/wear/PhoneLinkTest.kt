/*
 * Delivers messages to the phone's listener service as the watch sends them, answers each bridge
 * request through Js, and checks what reaches the PlayServices shadow. In each test, watch()
 * delivers a WearMessage, call() flattens the bridge request that Js.answer or Js.fail replies to,
 * and answer() reads the resulting outgoing message. The read index walks PlayServices.sent in
 * order, so answers come back in the order they were sent. freshWatch() empties those shared lists
 * before every test. The image and queued-send tests swap in a virtual computation scheduler or
 * plant a Timber tree, and restore them in finally blocks.
 */
package com.ralmefen.homecenter.wear

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.ralmefen.homecenter.AppTest
import com.ralmefen.homecenter.Js
import com.ralmefen.homecenter.waitFor
import com.ralmefen.homecenter.wearcommons.model.GetSceneData
import com.ralmefen.homecenter.wearcommons.model.HeatingZoneListMessage
import com.ralmefen.homecenter.wearcommons.model.HeatingZoneViewModel
import com.ralmefen.homecenter.wearcommons.model.HeatingZoneViewModel.Mode
import com.ralmefen.homecenter.wearcommons.model.RunSceneData
import com.ralmefen.homecenter.wearcommons.model.ScenesList
import com.ralmefen.homecenter.wearcommons.model.WearMessage
import com.ralmefen.homecenter.wearcommons.model.WearUpdatedHeatingZone
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import timber.log.Timber
import java.io.File
import java.util.concurrent.TimeUnit.MILLISECONDS

/**
 * The phone's end of the watch link, as the app's Koin wires it: messages from the watch reach
 * MobileMessageListenerService as Play services delivers them, the bridge is answered as JS would,
 * and the answers are read where Play services (the PlayServices stand-in) takes them.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [PlayServices::class], instrumentedPackages = ["com.google.android.gms.common.api"])
class PhoneLinkTest : AppTest() {
    private val gson = Gson()
    /**
     * Lazy, so the service is built on first use inside a test, after freshWatch has run; create()
     * runs the service's onCreate.
     */
    private val service by lazy { Robolectric.buildService(MobileMessageListenerService::class.java).create().get() }
    /**
     * Index of the next PlayServices.sent entry that answer() returns; it only grows, so each
     * answer is read once.
     */
    private var read = 0

    @Before fun fresh() = freshWatch()

    /**
     * A String body is passed unchanged, so JSON that is already serialized is not encoded twice;
     * any other object is turned into JSON first.
     */
    private fun watch(path: String, body: Any = "") =
        service.onMessageReceived(Phone.message(path, WearMessage(true, body as? String ?: gson.toJson(body), "")))

    /**
     * Joins method, params array and source, e.g. runScene with params [12] from the watch reads
     * "runScene[12] watch".
     */
    private fun call(request: JsonObject) = "${request["method"].asString}${request["params"]} ${request["source"].asString}"

    /** The phone's next answer as Play services took it: path, success, body, error message. */
    private fun answer(): String {
        // The service sends from another thread, so this polls until an entry past read exists.
        waitFor { PlayServices.sent.size > read }
        // Fields are joined with single spaces, so an empty body or error message leaves a double
        // or trailing space, as in "/SCENE_CLICKED_RESPONSE true  ".
        return PlayServices.sent[read++].let { (path, m) -> "$path ${m.isSuccess} ${m.body} ${m.errorMessage}" }
    }

    /**
     * Three outcomes for one path: true, an ACCEPTANCE_NEEDED failure that still succeeds with
     * isAccepted false, and any other failure, which goes out unsuccessful carrying the bridge's
     * message.
     */
    @Test fun acceptanceIsAnsweredAcceptedNotAcceptedOrWithTheError() {
        watch("/GET_WEAR_APP_ACCEPTANCE")
        assertEquals("checkWearPermission[] watch", call(Js.answer("true")))
        assertEquals("""/WEAR_APP_ACCEPTANCE true {"isAccepted":true} """, answer())
        watch("/GET_WEAR_APP_ACCEPTANCE")
        Js.fail("ACCEPTANCE_NEEDED", "Allow the watch in the app")
        assertEquals("""/WEAR_APP_ACCEPTANCE true {"isAccepted":false} """, answer())
        watch("/GET_WEAR_APP_ACCEPTANCE")
        Js.fail("CONNECTION_FAILURE", "Home Center offline")
        assertEquals("/WEAR_APP_ACCEPTANCE false  Home Center offline", answer())
    }

    @Test fun scenesAreAnsweredAsAScenesListWithTheControllerSerial() {
        watch("/GET_SCENES")
        assertEquals("getScenes[] watch", call(Js.answer("""{"scenes":[{"name":"Morning","id":3,"path":"scene"},{"name":"Night","id":4,"path":"scene_hc3"},
            {"name":"Away","id":9}],"hcSerial":"HC-1","login":"anna","apiVersion":"api5000"}""")))
        // The bridge's apiVersion is copied into each scene, hcSerial becomes
        // hcSystemSerializedName and login is dropped; a scene without a path gets no path.
        assertEquals("""/SCENES true {"scenes":[{"id":3,"name":"Morning","path":"scene","apiVersion":"api5000"},""" +
            """{"id":4,"name":"Night","path":"scene_hc3","apiVersion":"api5000"},{"id":9,"name":"Away","apiVersion":"api5000"}],"hcSystemSerializedName":"HC-1"} """, answer())
    }

    @Test fun aClickedSceneRunsAndIsAnswered() {
        watch("/SCENE_CLICKED", RunSceneData(12, "HC-1"))
        assertEquals("runScene[12] watch", call(Js.answer("true")))
        assertEquals("/SCENE_CLICKED_RESPONSE true  ", answer())
    }

    @Test fun zonesAreAnsweredWithTheirModesAndTheFahrenheitFlagBesideTheBody() {
        watch("/GET_HEATING_ZONES")
        assertEquals("getHeatingZones[] watch", call(Js.answer("""{"hcSerial":"HC-1","zones":[
            {"id":1,"name":"Hall","mode":"Manual","timestamp":1700003600,"temperature":71.5,"temperatureType":"F"},
            {"id":2,"name":"Bedroom","mode":"Vacation","timestamp":0,"temperature":60.0,"temperatureType":"F"},
            {"id":3,"name":"Kitchen","mode":"Schedule","timestamp":0,"temperature":68.0,"temperatureType":"F"},
            {"id":4,"name":"Attic","mode":"Off","timestamp":0,"temperature":50.0,"temperatureType":"F"}]}""")))
        // Mode strings become upper-case enum names and timestamp becomes time; the Off zone
        // carries no mode, and temperatureType F sets isFahrenheit beside the body.
        assertEquals("""/HEATING_ZONES true {"zones":[{"id":1,"name":"Hall","temperature":71.5,"time":1700003600,"mode":"MANUAL"},""" +
            """{"id":2,"name":"Bedroom","temperature":60.0,"time":0,"mode":"VACATION"},{"id":3,"name":"Kitchen","temperature":68.0,"time":0,"mode":"SCHEDULE"},""" +
            """{"id":4,"name":"Attic","temperature":50.0,"time":0}],"isFahrenheit":true} """, answer())
        // The PlayServices shadow parses a message carrying isFahrenheit as
        // HeatingZoneListMessage, so the flag can also be read on the object.
        assertTrue((PlayServices.sent[0].second as HeatingZoneListMessage).isFahrenheit)
    }

    @Test fun eachModeSetsTheZoneByItsActionAndTheAnswerIsTheZoneAsTheBridgeThenReportsIt() {
        // Each mode has its own action and params: manual takes id, time and temperature, vacation
        // takes id and temperature, schedule takes only the id; 22.0 goes out as 22.
        val sets = listOf(WearUpdatedHeatingZone(2, Mode.MANUAL, 22.0, 7200) to "setManual[2,7200,22] watch",
            WearUpdatedHeatingZone(3, Mode.VACATION, 16.0, null) to "setVacation[3,16] watch",
            WearUpdatedHeatingZone(4, Mode.SCHEDULE, 21.0, 3600) to "backToSchedule[4] watch")
        sets.forEach { (zone, action) ->
            watch("/SET_HEATING_ZONE", zone)
            assertEquals(action, call(Js.answer("true")))
            // Converts the enum name to the bridge's spelling, e.g. MANUAL to Manual, so the zone
            // read back reports the mode just set.
            val mode = zone.mode.name.lowercase().replaceFirstChar { it.uppercase() }
            // After a successful set, the service reads the zone again and answers with that
            // reading.
            assertEquals("getHeatingZone[${zone.id}] watch", call(Js.answer("""{"hcSerial":"HC-1","zone":
                {"id":${zone.id},"name":"Zone","mode":"$mode","timestamp":1700007200,"temperature":20.5,"temperatureType":"C"}}""")))
            assertEquals("/UPDATE_HEATING_ZONE_RESPONSE true", answer().substringBefore(" {"))
            // name='null' shows the zone's name is not carried over; temperature and time come
            // from the zone read back, not from the values set.
            assertEquals("HeatingZoneViewModel{id=${zone.id}, name='null', temperature=20.5, time='1700007200', mode=${zone.mode}}",
                gson.fromJson(PlayServices.sent.last().second.body, HeatingZoneViewModel::class.java).toString())
        }
    }

    @Test fun sceneImagesGo150MsApartAsPngAssetsOfImagePathDataItems() {
        val clock = TestScheduler()
        // Every computation-scheduler delay now runs on this virtual clock, so time moves only
        // when the test advances it.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        // An 8 by 8 red PNG whose path is asked for like a scene icon name, so it is read as a
        // file; the other two names are not files.
        val file = File(app.filesDir, "photo.png").apply {
            outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val asked = listOf("scene", file.path, "scene_hc3").map { gson.toJson(GetSceneData("HC-1", it)) }
        try {
            asked.forEach { watch("/GET_SCENE_IMAGE", it) }
            // At 149 ms into each step the item count still trails by one; the next millisecond
            // releases one more item.
            for (count in 1..3) {
                clock.advanceTimeBy(149, MILLISECONDS)
                assertEquals(count - 1, PlayServices.items.size)
                clock.advanceTimeBy(1, MILLISECONDS)
                waitFor { PlayServices.items.size == count }
            }
        } finally {
            // Restores the schedulers and deletes the empty files left under scene and scene_hc3,
            // even when an assertion fails.
            RxJavaPlugins.reset()
            unreadFiles()
        }
        val items = PlayServices.items.map { it.read() }
        assertEquals(listOf("/IMAGE_PATH"), PlayServices.items.map { it.uri.path }.distinct())
        assertEquals(asked, items.map { it.first })
        // Bytes 1 to 3 of the PNG signature spell PNG.
        assertEquals(listOf("PNG"), items.map { it.second.decodeToString(1, 4) }.distinct())
        // Center pixels come in the order asked: the two named icons give fixed colours, and the
        // file gives its red.
        assertEquals(listOf(Color.rgb(0x43, 0xA0, 0x47), Color.RED, Color.rgb(0x39, 0x49, 0xAB)),
            items.map { (_, png) -> BitmapFactory.decodeByteArray(png, 0, png.size).let { it.getPixel(it.width / 2, it.height / 2) } })
    }

    @Test fun failedRequestsAreAnsweredWithTheBridgesMessageAndUnknownPathsNotAtAll() {
        // An unknown path starts no service, and the count of five below shows it sent nothing
        // either.
        watch("/GET_SCENE_LIST")
        assertNull(shadowOf(app).peekNextStartedService())
        val zone = WearUpdatedHeatingZone(2, Mode.MANUAL, 22.0, 3600)
        // The last case lets the set succeed and fails the zone's re-read, so a failure at either
        // step answers /UPDATE_HEATING_ZONE_RESPONSE with the bridge's message.
        val failures = listOf<Triple<String, Any, () -> Any>>(
            Triple("/GET_SCENES", "", { Js.fail("NO_SCENES", "No scenes") }),
            Triple("/SCENE_CLICKED", RunSceneData(5, "HC-1"), { Js.fail("SCENE_NOT_FOUND", "Scene removed") }),
            Triple("/GET_HEATING_ZONES", "", { Js.fail("NO_HEATING_ZONES", "No zones") }),
            Triple("/SET_HEATING_ZONE", zone, { Js.fail("FORBIDDEN_FAILURE", "Not allowed") }),
            Triple("/SET_HEATING_ZONE", zone, { Js.answer("true"); Js.fail("HEATING_ZONE_NOT_FOUND", "Zone removed") }))
        // Each request is replied to and its answer read before the next is sent, which keeps the
        // answers aligned with read.
        val answers = failures.map { (path, body, reply) -> watch(path, body); reply(); answer() }
        assertEquals(listOf("/SCENES false  No scenes", "/SCENE_CLICKED_RESPONSE false  Scene removed", "/HEATING_ZONES false  No zones",
            "/UPDATE_HEATING_ZONE_RESPONSE false  Not allowed", "/UPDATE_HEATING_ZONE_RESPONSE false  Zone removed"), answers)
        assertEquals(5, PlayServices.sent.size)
    }

    @Test fun messagesWaitForTheConnectionThenGoOutInOrderOnce() {
        val model = GlobalContext.get().get<WearableApiModel>()
        val handed = mutableListOf<String>()
        // MobileMessageApi.sendMessage logs each message, then sends it from a pooled thread of its own:
        // the order shows in what it was handed, not in what reaches Play services.
        Timber.plant(object : Timber.Tree() {
            // substring(13) drops the "sendMessage: " prefix and leaves the WearMessage JSON.
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) { if (message.startsWith("sendMessage: ")) handed += message.substring(13) }
        })
        try {
            model.sendScenes(ScenesList(listOf(), "HC-1"))
            model.sendHeatingZone(WearUpdatedHeatingZone(1, Mode.SCHEDULE, 20.0, 0))
            model.sendWearAppEnabledStatus(true)
            // The client is not connected yet, so none of the three sends has been handed on.
            assertEquals(listOf<String>(), handed)
            idle() // Play services reports the connection: MobileMessageApi.onConnected
            // Once connected, the three queued messages go out.
            waitFor { PlayServices.sent.size == 3 }
            (GlobalContext.get().get<WearableApi>() as MobileMessageApi).onConnected(null) // a reconnection sends nothing again
            // Sent after the connection, so it goes out directly rather than waiting.
            model.sendWearAppEnabledStatus(false)
            waitFor { PlayServices.sent.size == 4 }
            // The handed order matches the call order.
            assertEquals(listOf("""{"scenes":[],"hcSystemSerializedName":"HC-1"}""", """{"id":1,"mode":"SCHEDULE","temperature":20.0,"time":0}""",
                """{"isAccepted":true}""", """{"isAccepted":false}"""), handed.map { gson.fromJson(it, WearMessage::class.java).body })
            // Sorted, because pooled threads can reach Play services in any order; the same four
            // bodies each arrive exactly once.
            assertEquals(handed.map { gson.fromJson(it, WearMessage::class.java).body }.sorted(), PlayServices.sent.map { it.second.body }.sorted())
        } finally {
            // Removes every planted tree, not only the one added here.
            Timber.uprootAll()
        }
    }
}
