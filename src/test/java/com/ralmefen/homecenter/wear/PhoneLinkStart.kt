/*
 * Prints, rather than asserts, what the phone side does for each watch request.
 * withoutPlayServices keeps the real GoogleApiClient and dumps its state, then forces onConnected
 * and shows the threads running inside MobileMessageApi. eachPath uses the PlayServices shadow: it
 * sends a request, answers the bridge request through Js, and prints the messages and data items
 * that go out. printed holds how many sent messages were already shown, so each answers() call
 * prints only the new ones.
 */
package com.ralmefen.homecenter.wear

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.GoogleApiClient
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.ralmefen.homecenter.AppTest
import com.ralmefen.homecenter.Js
import com.ralmefen.homecenter.waitFor
import com.ralmefen.homecenter.wearcommons.model.GetSceneData
import com.ralmefen.homecenter.wearcommons.model.HeatingZoneViewModel.Mode
import com.ralmefen.homecenter.wearcommons.model.RunSceneData
import com.ralmefen.homecenter.wearcommons.model.WearMessage
import com.ralmefen.homecenter.wearcommons.model.WearUpdatedHeatingZone
import org.junit.Before
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileDescriptor
import java.io.PrintWriter

/**
 * Runs the phone's end of the watch link in the app as MainApplication's Koin wires it: each request
 * the watch can send reaches MobileMessageListenerService as Play services delivers it, the bridge
 * request is answered here as JS would, and what goes to Play services is printed; scene icons are
 * written to target/shots/phone-link-NAME.png. Run: mvn -q test -Dtest=PhoneLinkStart
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = ["com.google.android.gms.common.api"])
class PhoneLinkStart : AppTest() {
    private val gson = Gson()
    /**
     * Built once per test, on the first watch() call.
     */
    private val service by lazy { Robolectric.buildService(MobileMessageListenerService::class.java).create().get() }
    private var printed = 0

    @Before fun fresh() = freshWatch()

    private fun watch(path: String, body: Any = "") {
        // A string body is sent as it is; any other body is serialized with Gson.
        val text = body as? String ?: gson.toJson(body)
        println("watch -> phone $path $text")
        service.onMessageReceived(Phone.message(path, WearMessage(true, text, "")))
    }

    /**
     * Runs the Js answer or failure and prints the bridge request it settled.
     */
    private fun js(reply: () -> JsonObject) = println("  bridge request ${reply()}")

    /**
     * Waits until at least count messages beyond those already printed exist, then prints every
     * unprinted one, which can be more than count.
     */
    private fun answers(count: Int) {
        waitFor { PlayServices.sent.size >= printed + count }
        PlayServices.sent.drop(printed).forEach { (path, message) -> println("  phone -> Play services $path ${gson.toJson(message)}") }
        printed = PlayServices.sent.size
    }

    @Test fun withoutPlayServices() {
        watch("/GET_SCENES")
        js { Js.answer("""{"scenes":[{"name":"Morning","id":3,"path":"scene"}],"hcSerial":"HC-1","login":"anna","apiVersion":"api5000"}""") }
        // About one second of sleeping while running main-looper tasks, the span the next print
        // reports.
        repeat(20) { Thread.sleep(50); idle() }
        val api = GlobalContext.get().get<WearableApi>() as MobileMessageApi
        // apiClient is private, so it is read by reflection.
        val client = MobileMessageApi::class.java.getDeclaredField("apiClient").apply { isAccessible = true }.get(api) as GoogleApiClient
        println("  after 1 s: isInitialized ${api.isInitialized}; the real ${client.javaClass.name}: connected ${client.isConnected}, connecting ${client.isConnecting}; " +
            "Play services on this device: ${ConnectionResult(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(app))}")
        // Forces the connection callback so the message queued by GET_SCENES moves on to sending.
        api.onConnected(null)
        println("  onConnected called by hand: the queued message goes to MobileMessageApi.sendMessage")
        Thread.sleep(1000)
        // Prints up to eight frames of each thread running MobileMessageApi code, skipping
        // reflective invoke frames and Robolectric's instrumented $$robo$$ methods.
        Thread.getAllStackTraces().filter { (_, stack) -> stack.any { it.className.startsWith(MobileMessageApi::class.java.name) } }.forEach { (thread, stack) ->
            println("  ${thread.name} ${thread.state}:\n    " + stack.filter { "invoke" !in it.className && "\$\$robo\$\$" !in it.methodName }.take(8).joinToString("\n    "))
        }
        client.dump("  ", FileDescriptor(), PrintWriter(System.out, true), arrayOf())
    }

    @Test @Config(shadows = [PlayServices::class]) fun eachPath() {
        watch("/GET_WEAR_APP_ACCEPTANCE")
        // The first acceptance check answers true. The two failures that follow are awaited
        // together.
        js { Js.answer("true") }
        answers(1)
        watch("/GET_WEAR_APP_ACCEPTANCE")
        js { Js.fail("ACCEPTANCE_NEEDED", "Allow the watch app in Settings") }
        watch("/GET_WEAR_APP_ACCEPTANCE")
        js { Js.fail("USER_NOT_LOGGED", "Log in to a Home Center") }
        answers(2)

        watch("/GET_SCENES")
        // Four scenes: two with named icon paths, one with the file path from photo() and one with
        // no path.
        js { Js.answer("""{"scenes":[{"name":"Good morning","id":3,"path":"scene"},{"name":"Leaving home","id":4,"path":"scene_hc3"},
            {"name":"Movie night","id":7,"path":"${photo()}"},{"name":"All off","id":9}],"hcSerial":"HC2-12345","login":"anna","apiVersion":"api5000"}""") }
        answers(1)
        watch("/SCENE_CLICKED", RunSceneData(4, "HC2-12345"))
        js { Js.answer("true") }
        watch("/SCENE_CLICKED", RunSceneData(9, "HC2-12345"))
        js { Js.fail("FORBIDDEN_FAILURE", "You are not allowed to run this scene") }
        answers(2)

        watch("/GET_HEATING_ZONES")
        js { Js.answer("""{"hcSerial":"HC2-12345","login":"anna","zones":[
            {"id":1,"name":"Living room","mode":"Schedule","timestamp":0,"temperature":70.5,"temperatureType":"F"},
            {"id":2,"name":"Bedroom","mode":"Manual","timestamp":1700007200,"temperature":66.0,"temperatureType":"F"},
            {"id":3,"name":"Office","mode":"Vacation","timestamp":0,"temperature":60.0,"temperatureType":"F"}]}""") }
        answers(1)
        watch("/GET_HEATING_ZONES")
        js { Js.fail("CONNECTION_FAILURE", "Home Center is offline") }
        answers(1)
        // Each update is answered twice: first the set request, then a request for the updated
        // zone. That zone's mode string is built from the enum name, so MANUAL becomes Manual.
        for (zone in listOf(WearUpdatedHeatingZone(2, Mode.MANUAL, 72.0, 7200), WearUpdatedHeatingZone(3, Mode.VACATION, 59.0, null),
                WearUpdatedHeatingZone(1, Mode.SCHEDULE, 70.0, null))) {
            watch("/SET_HEATING_ZONE", zone)
            js { Js.answer("true") }
            val mode = zone.mode.name.lowercase().replaceFirstChar { it.uppercase() }
            js { Js.answer("""{"hcSerial":"HC2-12345","zone":{"id":${zone.id},"name":"Zone ${zone.id}","mode":"$mode","timestamp":1700007200,"temperature":${zone.temperature},"temperatureType":"F"}}""") }
            answers(1)
        }
        watch("/SET_HEATING_ZONE", WearUpdatedHeatingZone(2, Mode.MANUAL, 90.0, 3600))
        js { Js.fail("OTHER", "Temperature out of range") }
        answers(1)

        watch("/REFRESH_ALL")
        // No answer count is awaited here; whatever was started or sent within 200 ms is printed.
        Thread.sleep(200)
        println("  bridge requests: ${listOfNotNull(shadowOf(app).peekNextStartedService())}, messages to Play services: ${PlayServices.sent.drop(printed)}")

        val start = System.currentTimeMillis()
        listOf("scene", "scene_hc3", photo()).forEach { watch("/GET_SCENE_IMAGE", GetSceneData("HC2-12345", it)) }
        for (count in 1..3) {
            // Items are numbered by arrival order, so shot 1 is whichever image arrived first.
            waitFor { PlayServices.items.size >= count }
            val item = PlayServices.items[count - 1]
            val (asked, png) = item.read()
            File("target/shots").mkdirs()
            File("target/shots/phone-link-$count.png").writeBytes(png)
            println("  phone -> Play services data item ${item.uri} after ${System.currentTimeMillis() - start} ms: " +
                "${item.assets.size} asset, ${png.size} bytes PNG (target/shots/phone-link-$count.png), GetSceneData $asked")
        }
        unreadFiles()
    }

    /** A scene photo the app keeps as a file. */
    private fun photo() = File(app.filesDir, "movie.png").apply {
        // The photo is drawn only when the file is missing: a 48×48 circle compressed to PNG.
        // Later calls reuse the same path.
        if (!exists()) outputStream().use { out ->
            Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888).also { Canvas(it).drawCircle(24f, 24f, 20f, Paint().apply { color = Color.rgb(255, 152, 0) }) }
                .compress(Bitmap.CompressFormat.PNG, 100, out)
        }
    }.path
}
