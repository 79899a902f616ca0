/*
 * Each test steps a screen through its states with three helpers. shot lets the main looper
 * settle, then saves and prints the screen. phone prints an answer and feeds it in. sent prints
 * the recorded outgoing messages and then clears them, so each call shows only what was sent since
 * the call before. The class-level configuration installs no Play Services shadows, so
 * withoutPlayServices and status run without them, while start, scenes and heatingZones add them
 * through their own @Config. Nothing is asserted; the output is the printed traffic and the PNG
 * files, whose names give the screen and the state.
 */
package com.ralmefen.homecenter.wear

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.wearable.MessageEvent
import com.google.gson.Gson
import com.ralmefen.homecenter.R
import com.ralmefen.homecenter.wear.heatingZones.HeatingZoneExtendedViewActivity
import com.ralmefen.homecenter.wear.heatingZones.HeatingZoneListActivity
import com.ralmefen.homecenter.wear.heatingZones.HeatingZoneProgressActivity
import com.ralmefen.homecenter.wear.heatingZones.ModeSetActivity
import com.ralmefen.homecenter.wear.heatingZones.TemperaturePickerActivity
import com.ralmefen.homecenter.wear.heatingZones.TimePickerActivity
import com.ralmefen.homecenter.wear.scenes.ProgressActivity
import com.ralmefen.homecenter.wear.scenes.ScenesListActivity
import com.ralmefen.homecenter.wearcommons.model.HeatingZoneViewModel
import com.ralmefen.homecenter.wearcommons.model.HeatingZoneViewModel.Mode
import com.ralmefen.homecenter.wearcommons.model.SceneViewModel
import com.ralmefen.homecenter.wearcommons.model.ScenesList
import com.ralmefen.homecenter.wearcommons.model.WearAppAcceptance
import com.ralmefen.homecenter.wearcommons.model.WearUpdatedHeatingZone
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the watch app (WearApp, then MainActivity) under Robolectric and runs its jobs against
 * replies made here as the phone sends them, printing what goes each way and writing each screen
 * to target/watch/NAME.png. Run: mvn -q test -Dtest=WatchStart
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = WearApp::class, qualifiers = "w227dp-h227dp-round-watch-xhdpi",
    instrumentedPackages = ["com.google.android.gms.common.api", "com.google.android.gms.wearable.internal.zzdf"])
class WatchStart {
    /**
     * Created on first use, so all answers in a test reach one listener.
     */
    private val service by lazy { Robolectric.buildService(WearMessageListenerService::class.java).create().get() }

    @Before fun fresh() = freshWatch()

    /**
     * Idles first so that pending layout and posted work finish before drawing; the decor view's
     * current width and height size the bitmap, so the view must already be laid out.
     */
    private fun shot(activity: Activity, name: String) {
        idle()
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/watch").mkdirs()
        File("target/watch/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Prints the visible texts in view-tree order, joined by " | ", next to the saved image.
        println("screen $name: ${texts(view).joinToString(" | ")}")
    }

    /**
     * Walks the tree depth first: a view that is not visible hides its whole subtree, text views
     * give their text, and a progress bar is shown as "(spinner)". TextView is checked before
     * ViewGroup, so a button's label is listed too.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ProgressBar -> listOf("(spinner)")
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Idles after feeding the answer so the screen has already reacted before the next shot.
     */
    private fun phone(event: MessageEvent) {
        println("phone -> watch ${event.path}: ${String(event.data)}")
        service.onMessageReceived(event)
        idle()
    }

    /**
     * Returns a copy taken before clearing, so the caller keeps the messages after the recorder is
     * emptied.
     */
    private fun sent() = PlayServices.sent.toList().also {
        it.forEach { (path, message) -> println("watch -> phone $path: ${message.body}") }
        PlayServices.sent.clear()
    }

    /**
     * Feeds an acceptance straight after start so the menu buttons are showing.
     */
    private fun accepted(): MainActivity = start(MainActivity::class.java).also { phone(Phone.reply("/WEAR_APP_ACCEPTANCE", WearAppAcceptance(true))) }

    @Test fun withoutPlayServices() {
        val main = start(MainActivity::class.java)
        // Real time passes here: 20 rounds of a 50 ms sleep, each followed by idle, about one
        // second, so work running off the main looper can post back before the shot.
        repeat(20) { Thread.sleep(50); idle() }
        shot(main, "main-no-play-services")
    }

    @Test @Config(shadows = [PlayServices::class, DataItemAssets::class]) fun start() {
        val main = start(MainActivity::class.java)
        shot(main, "main-progress")
        // Drains the acceptance request so the output below begins fresh.
        sent()
        phone(Phone.reply("/WEAR_APP_ACCEPTANCE", WearAppAcceptance(false)))
        shot(main, "main-refused")
        // Refusal, error and acceptance arrive on one screen in turn, and each shot shows the new
        // state replacing the old.
        phone(Phone.error("/WEAR_APP_ACCEPTANCE", "Log in to a Home Center on the phone"))
        shot(main, "main-error")
        phone(Phone.reply("/WEAR_APP_ACCEPTANCE", WearAppAcceptance(true)))
        shot(main, "main-accepted")
    }

    @Test @Config(shadows = [PlayServices::class, DataItemAssets::class]) fun scenes() {
        val main = accepted()
        main.findViewById<View>(R.id.scenes).performClick()
        val (_, list) = main.next(ScenesListActivity::class.java)
        shot(list, "scenes-progress")
        sent()
        // The same list screen gets an empty list, then an error, then four scenes.
        phone(Phone.reply("/SCENES", ScenesList(emptyList(), "HC2-12345")))
        shot(list, "scenes-empty")
        phone(Phone.error("/SCENES", "Home Center is offline"))
        shot(list, "scenes-error")
        val scenes = listOf(SceneViewModel(11, "Good morning", "icons/morning.png", "api5000"),
            SceneViewModel(12, "Leaving home", "icons/leave.png", "api5000"),
            SceneViewModel(13, "Movie night", "icons/movie.png", "api5000"),
            SceneViewModel(14, "All lights off", "icons/off.png", "api5000"))
        phone(Phone.reply("/SCENES", ScenesList(scenes, "HC2-12345")))
        shot(list, "scenes-list")
        val colors = listOf(Color.rgb(255, 152, 0), Color.rgb(142, 36, 170), Color.rgb(0, 137, 123))
        // Only the first three image requests get an answer, so one row is drawn without a
        // delivered image.
        sent().filter { it.first == "/GET_SCENE_IMAGE" }.take(3).forEachIndexed { i, (_, message) ->
            val icon = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888)
            // A rounded square set 8 px inside the 96 px bitmap, in that request's colour.
            Canvas(icon).drawRoundRect(8f, 8f, 88f, 88f, 20f, 20f, Paint().apply { color = colors[i] })
            println("phone -> watch data item /IMAGE_PATH, GetSceneData ${message.body}")
            service.receiveImage(icon, message.body)
        }
        shot(list, "scenes-icons")
        idle(5000)
        // Draining here also keeps these repeated requests out of the scene-run output below.
        println("the poller's next round asks again for: ${sent().map { it.second.body }}")

        val rows = list.findViewById<RecyclerView>(R.id.wearableList)
        rows.clickRow(1)
        val (_, progress) = list.next(ProgressActivity::class.java)
        // 800 ms catches the countdown partway; the next 1000 ms, 1800 ms in all, passes the point
        // where the run request goes out.
        idle(800)
        shot(progress, "scene-countdown")
        idle(1000)
        sent()
        shot(progress, "scene-running")
        phone(Phone.reply("/SCENE_CLICKED_RESPONSE"))
        shot(progress, "scene-done")
        idle(1500)
        println("ProgressActivity finishing 1.5 s after the result: ${progress.isFinishing}")

        rows.clickRow(2)
        val (_, cancelled) = list.next(ProgressActivity::class.java)
        // Tapping delayed_confirm during the countdown; after 2000 ms the count of /SCENE_CLICKED
        // shows whether the tap stopped the run.
        cancelled.findViewById<View>(R.id.delayed_confirm).performClick()
        shot(cancelled, "scene-cancelled")
        idle(2000)
        println("tapped during the countdown: /SCENE_CLICKED sent ${sent().count { it.first == "/SCENE_CLICKED" }} times, finishing: ${cancelled.isFinishing}")

        // The two gestures, sent with null events, open a scene just as a tap does, since next
        // then finds a started ProgressActivity.
        list.onKeyDown(KeyEvent.KEYCODE_NAVIGATE_NEXT, null)
        list.onKeyDown(KeyEvent.KEYCODE_NAVIGATE_IN, null)
        val (_, failing) = list.next(ProgressActivity::class.java)
        // 2000 ms outlasts the countdown, so the run request is out before the error answer
        // arrives.
        idle(2000)
        sent()
        phone(Phone.error("/SCENE_CLICKED_RESPONSE", "You are not allowed to run this scene"))
        shot(failing, "scene-failed")
    }

    @Test @Config(shadows = [PlayServices::class, DataItemAssets::class]) fun heatingZones() {
        val main = accepted()
        main.findViewById<View>(R.id.heating).performClick()
        val (_, list) = main.next(HeatingZoneListActivity::class.java)
        shot(list, "zones-progress")
        sent()
        // Unit flag false and no zones give the empty state.
        phone(Phone.zones(false))
        shot(list, "zones-empty")
        phone(Phone.error("/HEATING_ZONES", "Home Center is offline"))
        shot(list, "zones-error")
        // Bedroom's end time is two hours ahead in epoch seconds, so the list and the detail show
        // a future time.
        val inTwoHours = System.currentTimeMillis() / 1000 + 7200
        phone(Phone.zones(false, HeatingZoneViewModel(1, "Living room", 21.5, 0, Mode.SCHEDULE),
            HeatingZoneViewModel(2, "Bedroom", 19.0, inTwoHours, Mode.MANUAL),
            HeatingZoneViewModel(3, "Office", 16.0, 0, Mode.VACATION)))
        shot(list, "zones-list")

        // Row 1 is Bedroom in MANUAL mode.
        list.findViewById<RecyclerView>(R.id.recyclerList).clickRow(1)
        val (_, detail) = list.next(HeatingZoneExtendedViewActivity::class.java)
        shot(detail, "zone-detail-manual")
        detail.findViewById<View>(R.id.set).performClick()
        val (toMode, mode) = detail.next(ModeSetActivity::class.java)
        shot(mode, "zone-mode")
        mode.findViewById<View>(R.id.manual).performClick()
        val (toTemperature, temperature) = mode.next(TemperaturePickerActivity::class.java)
        shot(temperature, "zone-temperature")
        // Row 18 is 22° on the Celsius list, and row 2 of the time picker is three hours.
        temperature.findViewById<RecyclerView>(R.id.listView).clickRow(18)
        val (toTime, time) = temperature.next(TimePickerActivity::class.java)
        shot(time, "zone-time")
        time.findViewById<RecyclerView>(R.id.listView).clickRow(2)
        val (toProgress, progress) = time.next(HeatingZoneProgressActivity::class.java)
        shot(progress, "zone-progress")
        // The request is parsed so the answer can echo what was asked; its time is a length in
        // seconds, so 10800 for row 2 becomes now + 10800 as an epoch second.
        val asked = Gson().fromJson(sent().single { it.first == "/SET_HEATING_ZONE" }.second.body, WearUpdatedHeatingZone::class.java)
        val till = (System.currentTimeMillis() / 1000 + asked.time).toInt()
        phone(Phone.reply("/UPDATE_HEATING_ZONE_RESPONSE", WearUpdatedHeatingZone(asked.id, asked.mode, asked.temperature, till)))
        shot(progress, "zone-updated")
        idle(1500)
        println("HeatingZoneProgressActivity result ${shadowOf(progress).resultCode}, finishing ${progress.isFinishing}")
        // Passes each result back by hand, innermost screen first.
        for ((parent, request, child) in listOf(Triple(time, toProgress, progress), Triple(temperature, toTime, time), Triple(mode, toTemperature, temperature), Triple(detail, toMode, mode))) {
            shadowOf(parent).receiveResult(request, shadowOf(child).resultCode, shadowOf(child).resultIntent)
        }
        println("time, temperature and mode screens finishing: ${time.isFinishing} ${temperature.isFinishing} ${mode.isFinishing}")
        shot(detail, "zone-detail-updated")

        detail.findViewById<View>(R.id.set).performClick()
        val (_, vacation) = detail.next(ModeSetActivity::class.java)
        vacation.findViewById<View>(R.id.vacation).performClick()
        val (_, vacationTemperature) = vacation.next(TemperaturePickerActivity::class.java)
        // Vacation skips the time picker: row 8, 12°, leads straight to the progress screen.
        vacationTemperature.findViewById<RecyclerView>(R.id.listView).clickRow(8)
        val (_, failing) = vacationTemperature.next(HeatingZoneProgressActivity::class.java)
        sent()
        // An error answer on the update path; the printed result code shows what the progress
        // screen hands back.
        phone(Phone.error("/UPDATE_HEATING_ZONE_RESPONSE", "Heating zone is offline"))
        shot(failing, "zone-update-failed")
        println("failed update: result ${shadowOf(failing).resultCode}")

        detail.findViewById<View>(R.id.set).performClick()
        val (_, schedule) = detail.next(ModeSetActivity::class.java)
        // Schedule goes straight from the mode screen to progress with no pickers; its request is
        // drained and left unanswered.
        schedule.findViewById<View>(R.id.schedule).performClick()
        schedule.next(HeatingZoneProgressActivity::class.java)
        sent()

        // A Fahrenheit zone list, then a temperature picker opened directly to show the Fahrenheit
        // range.
        phone(Phone.zones(true, HeatingZoneViewModel(1, "Living room", 70.0, 0, Mode.SCHEDULE)))
        val fahrenheit = start(TemperaturePickerActivity::class.java, Intent().putExtra("extra_updated_heating_zone", WearUpdatedHeatingZone()))
        shot(fahrenheit, "zone-temperature-fahrenheit")
    }

    @Test fun status() {
        // Animation types 1, 2 and 3 share one message; each waits 3000 ms, the close delay pinned
        // in WatchJobsTest.
        for ((type, name) in listOf(1 to "accepted", 2 to "cancelled", 3 to "error")) {
            val intent = Intent().putExtra("animation_type", type).putExtra("message", "Scene could not be run")
            val status = start(StatusActivity::class.java, intent)
            shot(status, "status-$name")
            idle(3000)
            println("StatusActivity $name finishing after 3 s: ${status.isFinishing}")
        }
    }
}
