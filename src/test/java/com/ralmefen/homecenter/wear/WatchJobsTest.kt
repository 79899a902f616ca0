/*
 * Drives whole watch journeys under Robolectric. Each test starts a screen and reads which
 * requests were recorded by the PlayServices shadow. It then feeds the phone's answer through the
 * onMessageReceived method of one WearMessageListenerService and checks the screen again. Replies
 * are fed in only after the screen that asks for them has started, in the same order as the
 * watch's request and the phone's answer. Countdowns and screens that close themselves are moved
 * forward with idle and a millisecond count rather than by waiting.
 */
package com.ralmefen.homecenter.wear

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode makes bitmaps hold real pixels, which the pixel check on the scene icon
 * depends on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = WearApp::class, shadows = [PlayServices::class, DataItemAssets::class],
    instrumentedPackages = ["com.google.android.gms.common.api", "com.google.android.gms.wearable.internal.zzdf"])
class WatchJobsTest {
    private val service by lazy { Robolectric.buildService(WearMessageListenerService::class.java).create().get() }
    private val gson = Gson()

    @Before fun fresh() = freshWatch()

    /**
     * Keeps only recorded outgoing messages whose path matches exactly and returns their bodies in
     * send order, so size and single() checks count how often the watch asked.
     */
    private fun sent(path: String) = PlayServices.sent.filter { it.first == path }.map { it.second.body }

    @Test fun watchStartsAndShowsTheButtonsOnceThePhoneAccepts() {
        val main = start(MainActivity::class.java)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.progressConatiner).visibility)
        assertEquals(1, sent("/GET_WEAR_APP_ACCEPTANCE").size)

        // A refusal shows the no_acceptance text, and a later acceptance on the same screen shows
        // the buttons and hides the error, so the screen reacts to each reply and not just the
        // first.
        service.onMessageReceived(Phone.reply("/WEAR_APP_ACCEPTANCE", WearAppAcceptance(false)))
        assertEquals(main.getString(R.string.no_acceptance), main.text(R.id.errorText))
        service.onMessageReceived(Phone.reply("/WEAR_APP_ACCEPTANCE", WearAppAcceptance(true)))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.buttonsContainer).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.errorText).visibility)
    }

    @Test fun scenesAreListedWithTheirImagesAndATapRunsOneAfterTheCountdown() {
        val list = start(ScenesListActivity::class.java)
        assertEquals(1, sent("/GET_SCENES").size)
        // The second value of ScenesList, "HC-1", is carried through to the run request sent when
        // a scene is tapped.
        val scenes = listOf(SceneViewModel(11, "Morning", "icons/morning.png", "api5000"), SceneViewModel(12, "Night", "icons/night.png", "api5000"))
        service.onMessageReceived(Phone.reply("/SCENES", ScenesList(scenes, "HC-1")))
        idle()
        val asked = sent("/GET_SCENE_IMAGE")
        // One image request goes out per scene, in list order; each body is GetSceneData JSON
        // whose sceneIconName is the scene's icon path.
        assertEquals(listOf("icons/morning.png", "icons/night.png"), asked.map { gson.fromJson(it, com.ralmefen.homecenter.wearcommons.model.GetSceneData::class.java).sceneIconName })

        // An 8x8 bitmap filled with one colour lets the check at pixel (4, 4) prove that row 0
        // shows exactly the image delivered for the first request.
        val orange = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(255, 152, 0)) }
        service.receiveImage(orange, asked[0])
        idle()
        val rows = list.findViewById<RecyclerView>(R.id.wearableList)
        val icon = (rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<ImageView>(R.id.image).drawable as BitmapDrawable).bitmap
        assertEquals(Color.rgb(255, 152, 0), icon.getPixel(4, 4))

        // Row 1 is the second scene, id 12; the first value that next returns is not needed here.
        rows.clickRow(1)
        val (_, progress) = list.next(ProgressActivity::class.java)
        // 1700 ms covers the countdown before the run request goes out; its body pairs scene id 12
        // with the list's "HC-1".
        idle(1700)
        assertEquals("""{"sceneId":12,"hcSerializedName":"HC-1"}""", sent("/SCENE_CLICKED").single())
        // An answer with no payload on the response path shows the status view, and the screen is
        // finishing after a further 1500 ms.
        service.onMessageReceived(Phone.reply("/SCENE_CLICKED_RESPONSE"))
        assertEquals(View.VISIBLE, progress.findViewById<View>(R.id.status).visibility)
        idle(1500)
        assertTrue(progress.isFinishing)
    }

    @Test fun aZoneIsSetThroughModeTemperatureAndTimeAndTheDetailShowsThePhonesAnswer() {
        val list = start(HeatingZoneListActivity::class.java)
        // Unit flag false gives Celsius; row 1 is Bedroom at 20.7 in VACATION mode.
        service.onMessageReceived(Phone.zones(false, HeatingZoneViewModel(1, "Hall", 20.0, 0, Mode.SCHEDULE), HeatingZoneViewModel(2, "Bedroom", 20.7, 0, Mode.VACATION)))
        list.findViewById<RecyclerView>(R.id.recyclerList).clickRow(1)
        val (_, detail) = list.next(HeatingZoneExtendedViewActivity::class.java)
        // The detail splits 20.7 into the whole part "20" and the decimal digit "7".
        assertEquals(listOf("20", "7", "Vacation"), listOf(detail.text(R.id.temperature), detail.text(R.id.decimalValue), detail.text(R.id.mode)))

        detail.findViewById<View>(R.id.set).performClick()
        val (toMode, mode) = detail.next(ModeSetActivity::class.java)
        mode.findViewById<View>(R.id.manual).performClick()
        val (toTemperature, temperature) = mode.next(TemperaturePickerActivity::class.java)
        // Celsius rows run from 4° in steps of one degree, so row 18 is 22°.
        temperature.findViewById<RecyclerView>(R.id.listView).clickRow(18)
        val (toTime, time) = temperature.next(TimePickerActivity::class.java)
        // Time rows start at one hour, so row 1 is two hours, which is sent as 7200 seconds.
        time.findViewById<RecyclerView>(R.id.listView).clickRow(1)
        val (toProgress, progress) = time.next(HeatingZoneProgressActivity::class.java)
        // A single request holds the zone id together with the choices made on three separate
        // screens, so each screen must pass its choice on to the next.
        assertEquals("""{"id":2,"mode":"MANUAL","temperature":22.0,"time":7200}""", sent("/SET_HEATING_ZONE").single())

        // The phone echoes the new settings with an end time in epoch seconds.
        service.onMessageReceived(Phone.reply("/UPDATE_HEATING_ZONE_RESPONSE", WearUpdatedHeatingZone(2, Mode.MANUAL, 22.0, 1_700_000_000)))
        assertEquals(Activity.RESULT_OK, shadowOf(progress).resultCode)
        // Results are passed back by hand, innermost screen first, so that each parent reads its
        // child's result before it is itself read by its own parent.
        for ((parent, request, child) in listOf(Triple(time, toProgress, progress), Triple(temperature, toTime, time), Triple(mode, toTemperature, temperature), Triple(detail, toMode, mode))) {
            shadowOf(parent).receiveResult(request, shadowOf(child).resultCode, shadowOf(child).resultIntent)
        }
        // An OK result closes each picker on its way up but stops at the detail, which stays open
        // with the new values.
        assertTrue(time.isFinishing && temperature.isFinishing && mode.isFinishing && !detail.isFinishing)
        assertEquals(listOf("22", "0", "Manual"), listOf(detail.text(R.id.temperature), detail.text(R.id.decimalValue), detail.text(R.id.mode)))
        // The time view appears because the updated zone now has a non-zero end time.
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.time).visibility)
    }

    @Test fun theStatusScreenShowsAnErrorWithItsMessageAndClosesAfterThreeSeconds() {
        // Animation type 3 with a message; by pausing at 2900 ms and then at 3000 ms, the test
        // pins the close delay between those two points.
        val status = start(StatusActivity::class.java, Intent().putExtra("animation_type", 3).putExtra("message", "No connection"))
        assertEquals("No connection", status.text(R.id.message))
        idle(2900)
        assertTrue(!status.isFinishing)
        idle(100)
        assertTrue(status.isFinishing)
    }
}
