/*
 * Drives the heating-zone widget end to end under Robolectric. It covers the configuration
 * activity that lists zones and stores the tapped one, and the provider's drawing of stored zones.
 * It also covers the action service's refusals and Home Center calls, and the picker dialog that
 * sends a manual temperature. Widgets are placed through the shadow AppWidgetManager, and their
 * data is saved in WidgetRepository with the hashes HcRepository holds, so ownership checks match.
 * Each call is settled by Js.answer or Js.fail, then the looper is idled or waitFor polls before
 * views, toasts or started intents are checked.
 */
package com.ralmefen.homecenter.widgets.heatingzone

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.ralmefen.homecenter.AppTest
import com.ralmefen.homecenter.Js
import com.ralmefen.homecenter.R
import com.ralmefen.homecenter.drag
import com.ralmefen.homecenter.hc.HcRepository
import com.ralmefen.homecenter.shot
import com.ralmefen.homecenter.ui.barrelPicker.BarrelPicker
import com.ralmefen.homecenter.ui.barrelPicker.WheelPicker
import com.ralmefen.homecenter.waitFor
import com.ralmefen.homecenter.widgets.WidgetRepository
import com.ralmefen.homecenter.widgets.heatingzone.ui.HeatingManualDialogFragment
import com.ralmefen.homecenter.widgets.heatingzone.ui.WidgetHeatingZoneConfigurationActivity
import com.ralmefen.homecenter.widgets.heatingzone.ui.WidgetHeatingZonePickerActivity
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HeatingZoneWidgetTest : AppTest() {
    /**
     * Shadow of the widget manager: createWidget gives a fresh id bound to a provider and layout,
     * and getViewFor returns the views last pushed for that id.
     */
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(app))
    /**
     * These are getters, so each use resolves the repository from the current Koin context instead
     * of keeping one taken at construction.
     */
    private val repository get() = GlobalContext.get().get<WidgetRepository>()
    private val hcRepository get() = GlobalContext.get().get<HcRepository>()
    /**
     * Runs the tasks queued on the main looper; needed after clicks and replies whose results are
     * posted rather than applied at once.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Today's 23:59:00 local time in epoch seconds, used as the zone timestamp that a manual
     * widget shows as 'till 23:59'.
     */
    private val evening = DateTime.now().withTime(23, 59, 0, 0).millis / 1000

    /**
     * Forces the 24-hour setting so the expected time text is 23:59 whatever the machine's locale.
     */
    @Before fun twentyFourHourClock() {
        Settings.System.putString(app.contentResolver, Settings.System.TIME_12_24, "24")
    }

    /**
     * Stores the zone with the hashes HcRepository holds now, so the widget counts as owned until
     * the serial or login there changes; it is named 'Zone <id>'.
     */
    private fun zoneWidget(zoneId: Int, mode: HeatingMode, temperature: Double, type: TemperatureType = TemperatureType.CELSIUS): Int =
        widgets.createWidget(WidgetHeatingZoneProvider::class.java, R.layout.widget_heating_zone).also {
            repository.saveWidgetData(it, HeatingZoneWidgetStoredData(it, zoneId, hcRepository.hashedHcSerial, hcRepository.hashedLogin,
                "Zone $zoneId", mode, evening, temperature, type))
        }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * The list must keep the reply's order, and tapping the first row must store Kitchen with its
     * mode, timestamp, temperature and unit, draw it, and finish with RESULT_OK.
     */
    @Test fun configuringListsTheZonesAndTheTappedOneBecomesTheWidget() {
        val widgetId = widgets.createWidget(WidgetHeatingZoneProvider::class.java, R.layout.widget_heating_zone)
        val activity = Robolectric.buildActivity(WidgetHeatingZoneConfigurationActivity::class.java,
            Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get()
        assertEquals("getHeatingZones", Js.answer("""{"hcSerial":"HC-1","login":"anna","zones":[
            {"id":1,"name":"Kitchen","mode":"Manual","timestamp":$evening,"temperature":22.5,"temperatureType":"C"},
            {"id":2,"name":"Bedroom","mode":"Vacation","timestamp":0,"temperature":16.0,"temperatureType":"C"},
            {"id":5,"name":"Hall","mode":"Schedule","timestamp":0,"temperature":20.0,"temperatureType":"C"}]}""")["method"].asString)
        activity.shot("heating_zone_configuration_list")
        assertEquals("Choose a heating zone", activity.window.decorView.text(R.id.widgetSelectionTitle))
        val list = activity.findViewById<RecyclerView>(R.id.widgetSceneSelectionList)
        assertEquals(listOf("Kitchen", "Bedroom", "Hall"), (0 until list.childCount).map { list.getChildAt(it).text(R.id.name) })

        list.getChildAt(0).performClick()
        idle()
        val stored = repository.getWidgetData(widgetId, HeatingZoneWidgetStoredData::class.java)!!
        assertEquals(HeatingZoneWidgetStoredData(widgetId, 1, hcRepository.hashedHcSerial, hcRepository.hashedLogin, "Kitchen",
            HeatingMode.MANUAL, evening, 22.5, TemperatureType.CELSIUS), stored)
        assertEquals("Kitchen", widgets.getViewFor(widgetId).text(R.id.widget_heating_zone_name))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }

    /**
     * A fresh activity per code; FORBIDDEN_FAILURE has no screen of its own and must show the
     * generic Error title.
     */
    @Test fun errorRepliesShowTheirScreens() {
        listOf("NO_HEATING_ZONES" to "No heating zones", "USER_NOT_LOGGED" to "Not logged in", "FORBIDDEN_FAILURE" to "Error").forEach { (code, title) ->
            val activity = Robolectric.buildActivity(WidgetHeatingZoneConfigurationActivity::class.java).setup().get()
            Js.fail(code, "Home Center says no")
            activity.shot("heating_zone_configuration_error_$code")
            assertEquals(title, activity.window.decorView.text(R.id.errorTitle))
        }
    }

    /**
     * One widget per mode, drawn by a direct onUpdate call over all three ids.
     */
    @Test fun widgetShowsTheZoneByItsModeAndItsButtonsStartTheActionService() {
        val manual = zoneWidget(1, HeatingMode.MANUAL, 22.5)
        val vacation = zoneWidget(2, HeatingMode.VACATION, 61.0, TemperatureType.FAHRENHEIT)
        val schedule = zoneWidget(3, HeatingMode.SCHEDULE, 20.0)
        WidgetHeatingZoneProvider().onUpdate(app, AppWidgetManager.getInstance(app), intArrayOf(manual, vacation, schedule))

        val views = listOf(manual, vacation, schedule).map { widgets.getViewFor(it) }
        views.forEachIndexed { i, view -> view.shot("heating_zone_widget_$i", 360, 220) }
        // One decimal in the zone's own unit: 61.0 stays 61.0°F, with no conversion.
        assertEquals(listOf("22.5°C", "61.0°F", "20.0°C"), views.map { it.text(R.id.widget_heating_zone_temperature) })
        // Only manual mode shows an end time built from the timestamp; other modes show their mode
        // name.
        assertEquals(listOf("till 23:59", "VACATION", "SCHEDULE"), views.map { it.text(R.id.widget_heating_zone_timestamp) })
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE), views.map { it.findViewById<View>(R.id.widget_heating_zone_turn_off).visibility })
        assertTrue(views[0].text(R.id.widget_refresh_time).isNotEmpty())

        // nextStartedService removes the intent it returns, so each turn reads the intent started
        // by the click just made.
        listOf(R.id.widget_refresh_image to "REFRESH", R.id.widget_heating_zone_picker to "SHOW_PICKER", R.id.widget_heating_zone_turn_off to "TURN_OFF").forEach { (button, action) ->
            views[0].findViewById<View>(button).performClick()
            val started = shadowOf(app).nextStartedService
            assertEquals(WidgetHeatingZoneActionService::class.java.name, started.component!!.className)
            assertEquals(action to manual, started.action to started.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        }
    }

    /**
     * Starts the service as the system would and blocks until any outcome appears: a new toast, a
     * started service carrying a call, or a started activity such as the picker.
     */
    private fun act(action: String, widgetId: Int) {
        val toasts = ShadowToast.shownToastCount()
        val intent = Intent(app, WidgetHeatingZoneActionService::class.java).setAction(action).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        Robolectric.buildService(WidgetHeatingZoneActionService::class.java, intent).create().startCommand(0, 1)
        waitFor { ShadowToast.shownToastCount() > toasts || shadowOf(app).peekNextStartedService() != null || shadowOf(app).peekNextStartedActivity() != null }
    }

    /**
     * Refusal order, traced: with widgets not yet allowed, an owned widget gets 'Allow widgets',
     * yet id 99 gets 'removed' and login bob gets 'another Home Center or user'. So the existence
     * and ownership checks run before the acceptance check.
     */
    @Test fun actionsRefreshTurnOffAndRefuseInTheirOrder() {
        hcRepository.hashAndSaveHcSerial("HC-1")
        hcRepository.hashAndSaveLogin("anna")
        val widget = zoneWidget(4, HeatingMode.MANUAL, 22.0)
        act("REFRESH", widget)
        assertEquals("Allow widgets in the app first.", ShadowToast.getTextOfLatestToast())
        act("REFRESH", 99)
        assertEquals("This widget has been removed", ShadowToast.getTextOfLatestToast())
        hcRepository.hashAndSaveLogin("bob")
        act("REFRESH", widget)
        assertEquals("This widget belongs to another Home Center or user", ShadowToast.getTextOfLatestToast())
        hcRepository.hashAndSaveLogin("anna")
        hcRepository.setWidgetUsageAccepted(true)

        act("REFRESH", widget)
        // Refresh sends the zone id as its only param and redraws from the reply: schedule mode,
        // 19.5°C, no turn-off button.
        assertEquals("[4]", Js.answer("""{"hcSerial":"HC-1","login":"anna","zone":{"id":4,"name":"Office","mode":"Schedule","timestamp":0,"temperature":19.5,"temperatureType":"C"}}""")["params"].toString())
        val view = widgets.getViewFor(widget)
        assertEquals("19.5°C" to "SCHEDULE", view.text(R.id.widget_heating_zone_temperature) to view.text(R.id.widget_heating_zone_timestamp))
        assertEquals(View.GONE, view.findViewById<View>(R.id.widget_heating_zone_turn_off).visibility)

        // Turning off is two calls in order: turnOffManual, then, after it answers true,
        // getHeatingZone, whose reply the widget shows.
        act("TURN_OFF", widget)
        assertEquals("turnOffManual", Js.answer("true")["method"].asString)
        assertEquals("getHeatingZone", Js.answer("""{"hcSerial":"HC-1","login":"anna","zone":{"id":4,"name":"Office","mode":"Schedule","timestamp":0,"temperature":18.0,"temperatureType":"C"}}""")["method"].asString)
        assertEquals("18.0°C", widgets.getViewFor(widget).text(R.id.widget_heating_zone_temperature))

        act("REFRESH", widget)
        // A terms failure has its own toast; idle lets the posted toast appear before it is read.
        Js.fail("TOS_NOT_ACCEPTED", "terms")
        idle()
        assertEquals("Accept the terms of service in the app to control heating zones", ShadowToast.getTextOfLatestToast())
    }

    /**
     * The picker is built from the very intent the service started, keeping its extras; idling
     * lets the dialog fragment attach.
     */
    private fun openPicker(widgetId: Int): FragmentActivity {
        act("SHOW_PICKER", widgetId)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(WidgetHeatingZonePickerActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(WidgetHeatingZonePickerActivity::class.java, intent).setup().get().also { idle() }
    }

    private fun FragmentActivity.dialog() = supportFragmentManager.fragments.filterIsInstance<HeatingManualDialogFragment>().single()

    /**
     * zoneWidget uses whatever hashes the repository holds, so ownership passes without saving a
     * serial or login; only acceptance is set.
     */
    @Test fun pickerSendsTheChosenTemperatureAndHoursAndRefreshesTheWidget() {
        hcRepository.setWidgetUsageAccepted(true)
        val widget = zoneWidget(6, HeatingMode.SCHEDULE, 20.0)
        val activity = openPicker(widget)
        val view = activity.dialog().requireView()
        val temperatures = view.findViewById<BarrelPicker>(R.id.firstPicker)
        val hours = view.findViewById<BarrelPicker>(R.id.secondPicker)
        // Celsius offers whole degrees 4 to 30 and hours 1 to 24.
        assertEquals((4..30).map { "$it°C" }, temperatures.findViewById<WheelPicker>(R.id.picker).data)
        assertEquals((1..24).map { "${it}h" }, hours.findViewById<WheelPicker>(R.id.picker).data)
        assertEquals("Zone 6", view.text(R.id.dialogThermostatTitle))

        // If the wheels start on their first rows, these drags select 7°C and 2h.
        temperatures.findViewById<WheelPicker>(R.id.picker).let { it.drag(-3f * it.height / 5, 300) }
        hours.findViewById<WheelPicker>(R.id.picker).let { it.drag(-1f * it.height / 5, 300) }
        activity.dialog().dialog!!.window!!.decorView.shot("heating_zone_picker")
        view.findViewById<View>(R.id.saveButton).performClick()
        // A failed save toasts the failure's message and leaves the activity open, so the same
        // dialog can save again below.
        Js.fail("CONNECTION_FAILURE", "Home Center offline")
        idle()
        assertEquals("Home Center offline", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)

        view.findViewById<View>(R.id.saveButton).performClick()
        // Params are zone id, duration and temperature: 7200 is 2 hours in seconds, and 7 the
        // chosen degrees.
        assertEquals("[6,7200,7]", Js.answer("true")["params"].toString())
        // On success the dialog starts a REFRESH for the same widget and finishes.
        val refresh = shadowOf(app).nextStartedService
        assertEquals("REFRESH" to widget, refresh.action to refresh.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        assertTrue(activity.isFinishing)
    }

    /**
     * Fahrenheit offers 39 to 86°F, which are 4 and 30°C converted (39.2 and 86.0) and rounded;
     * Cancel finishes without a call.
     */
    @Test fun pickerOffersFahrenheitByTheZonesUnitAndCancelCloses() {
        hcRepository.setWidgetUsageAccepted(true)
        val activity = openPicker(zoneWidget(7, HeatingMode.MANUAL, 70.0, TemperatureType.FAHRENHEIT))
        val view = activity.dialog().requireView()
        assertEquals((39..86).map { "$it°F" }, view.findViewById<BarrelPicker>(R.id.firstPicker).findViewById<WheelPicker>(R.id.picker).data)
        view.findViewById<View>(R.id.cancelButton).performClick()
        assertTrue(activity.isFinishing)
    }
}
