/*
 * Drives WidgetsBridge, a React Native module, against widgets made through Robolectric's
 * AppWidgetManager shadow and the repositories in the running Koin context. Each widget stores the
 * hashed serial and login of its account. Bridge calls update HcRepository and redraw the widgets,
 * and the test reads the views last drawn. In the cases tried, the scene widget's progress bar is
 * hidden only when both acceptances are given and the widget's stored login matches the current
 * one.
 */
package com.ralmefen.homecenter.widgets

import android.appwidget.AppWidgetManager
import android.view.View
import android.widget.TextView
import com.facebook.react.bridge.ReactApplicationContext
import com.ralmefen.homecenter.AppTest
import com.ralmefen.homecenter.R
import com.ralmefen.homecenter.hc.HcRepository
import com.ralmefen.homecenter.widgets.bridge.WidgetsBridge
import com.ralmefen.homecenter.widgets.heatingzone.HeatingMode
import com.ralmefen.homecenter.widgets.heatingzone.HeatingZoneWidgetStoredData
import com.ralmefen.homecenter.widgets.heatingzone.TemperatureType
import com.ralmefen.homecenter.widgets.heatingzone.WidgetHeatingZoneProvider
import com.ralmefen.homecenter.widgets.scene.SceneWidgetStoredData
import com.ralmefen.homecenter.widgets.scene.WidgetSceneProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.Shadows.shadowOf

class WidgetsBridgeTest : AppTest() {
    private val abcSha256 = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad"
    private val emptySha256 = "e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855"
    /**
     * Getters, so each use reads the current shadow and repository; bridge builds a new
     * WidgetsBridge each time, so calls share state only through the repositories.
     */
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(app))
    private val hcRepository get() = GlobalContext.get().get<HcRepository>()
    private val bridge get() = WidgetsBridge(ReactApplicationContext(app))

    /**
     * Creates a scene widget and saves its data under the new id: scene 5 titled Morning, with the
     * given serial and login.
     */
    private fun sceneWidget(serial: String, login: String): Int =
        widgets.createWidget(WidgetSceneProvider::class.java, R.layout.widget_scene).also {
            GlobalContext.get().get<WidgetRepository>().saveWidgetData(it, SceneWidgetStoredData(it, 5, "Morning", serial, login, null))
        }

    /**
     * Visibility of the scene progress bar in the views last drawn for that widget.
     */
    private fun inactiveMarkOf(widgetId: Int) = widgets.getViewFor(widgetId).findViewById<View>(R.id.pb_scene_progress_bar).visibility

    @Test fun hcChangedStoresSerialAndLoginHashedAndRedrawsBothWidgetKinds() {
        val sceneId = sceneWidget(abcSha256, emptySha256)
        val zoneId = widgets.createWidget(WidgetHeatingZoneProvider::class.java, R.layout.widget_heating_zone)
        GlobalContext.get().get<WidgetRepository>().saveWidgetData(zoneId,
            HeatingZoneWidgetStoredData(zoneId, 2, abcSha256, emptySha256, "Kitchen", HeatingMode.SCHEDULE, 0, 21.5, TemperatureType.CELSIUS))

        // Serial "abc" with a null login; the stored hashes must equal the two constants, and both
        // widget kinds must be redrawn from their saved data, the zone as "21.5°C" for Celsius.
        bridge.hcChanged("abc", null)

        assertEquals(abcSha256, hcRepository.hashedHcSerial)
        assertEquals(emptySha256, hcRepository.hashedLogin)
        assertEquals("Morning", widgets.getViewFor(sceneId).findViewById<TextView>(R.id.tv_widget_scene_view_title).text.toString())
        assertEquals("21.5°C", widgets.getViewFor(zoneId).findViewById<TextView>(R.id.widget_heating_zone_temperature).text.toString())
    }

    @Test fun acceptanceCallsSetTheirFlagAndRedrawTheWidgets() {
        // After this call, the widget saved with emptySha256 as login counts as current and the
        // one saved with abcSha256 does not, as the checks after tosAccepted show.
        bridge.hcChanged("abc", "")
        val widgetId = sceneWidget(abcSha256, emptySha256)
        val otherLogin = sceneWidget(abcSha256, abcSha256)

        // Widget acceptance alone leaves the mark shown; it hides only once the terms are accepted
        // too.
        bridge.widgetsAccepted()
        assertEquals(View.VISIBLE, inactiveMarkOf(widgetId))
        bridge.tosAccepted()
        assertEquals(true to true, hcRepository.isWidgetsUsageAccepted() to hcRepository.isToSAccepted())
        assertEquals(View.GONE, inactiveMarkOf(widgetId))
        assertEquals(View.VISIBLE, inactiveMarkOf(otherLogin))

        // Revoking either acceptance shows the mark again, even while the other acceptance stays
        // given.
        bridge.tosAcceptanceRevoke()
        assertEquals(false, hcRepository.isToSAccepted())
        assertEquals(View.VISIBLE, inactiveMarkOf(widgetId))
        bridge.tosAccepted()
        bridge.widgetsAcceptanceRevoked()
        assertEquals(false, hcRepository.isWidgetsUsageAccepted())
        assertEquals(View.VISIBLE, inactiveMarkOf(widgetId))
    }
}
