/*
 * Exercises the scene widget under Robolectric. It covers the configuration activity's list, error
 * screens and stored choice, and the provider's drawing of stored widgets with their icons. It
 * also covers the action service that refuses, or runs a scene and toasts the outcome. Stored data
 * holds SHA-256 hex hashes of serial and login, computed by the file's sha256 helper so assertions
 * need no repository call. Replies come from Js.answer and Js.fail, and asynchronous results are
 * awaited with waitFor.
 */
package com.ralmefen.homecenter.widgets.scene

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralmefen.homecenter.AppTest
import com.ralmefen.homecenter.Js
import com.ralmefen.homecenter.R
import com.ralmefen.homecenter.hc.HcRepository
import com.ralmefen.homecenter.shot
import com.ralmefen.homecenter.waitFor
import com.ralmefen.homecenter.widgets.WidgetRepository
import com.ralmefen.homecenter.widgets.scene.ui.WidgetSceneConfigurationActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import com.google.gson.JsonParser

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SceneWidgetTest : AppTest() {
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(app))
    private val repository get() = GlobalContext.get().get<WidgetRepository>()
    private val hcRepository get() = GlobalContext.get().get<HcRepository>()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Opens the configuration activity for the given widget id; callers take get() once it is set
     * up.
     */
    private fun configure(widgetId: Int) = Robolectric.buildActivity(WidgetSceneConfigurationActivity::class.java,
        Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup()

    /**
     * The screen is shot before the reply to record the loading state; afterwards all three
     * scenes, including Away with no path, need icons and the progress must be gone.
     */
    @Test fun configuringShowsTheScenesAndTheTappedOneBecomesTheWidget() {
        val widgetId = widgets.createWidget(WidgetSceneProvider::class.java, R.layout.widget_scene)
        val activity = configure(widgetId).get()
        activity.shot("scene_configuration_loading")
        assertEquals("Choose a scene", activity.findViewById<TextView>(R.id.widgetSelectionTitle).text.toString())
        assertEquals("getScenes", Js.answer("""{"scenes":[{"name":"Morning","id":3,"path":"scene"},{"name":"Night","id":4,"path":"scene_hc3"},
            {"name":"Away","id":9}],"hcSerial":"HC-1","login":"anna","apiVersion":"api5000"}""")["method"].asString)
        idle()
        val list = activity.findViewById<RecyclerView>(R.id.widgetSceneSelectionList)
        // Icons arrive asynchronously, so the list is polled until every row's ImageView has a
        // drawable.
        waitFor { (0 until list.childCount).all { list.getChildAt(it).findViewById<ImageView>(R.id.itemIcon).drawable != null } }
        activity.shot("scene_configuration_list")
        assertEquals(View.GONE, activity.findViewById<View>(R.id.listProgress).visibility)
        assertEquals(listOf("Morning", "Night", "Away"), (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.name).text.toString() })

        // The second row must store id 4, Night, the hashes of the reply's serial and login, and
        // path scene_hc3, then return the widget id with RESULT_OK.
        list.getChildAt(1).performClick()
        idle()
        val stored = repository.getWidgetData(widgetId, SceneWidgetStoredData::class.java)!!
        assertEquals(SceneWidgetStoredData(widgetId, 4, "Night", "HC-1".sha256(), "anna".sha256(), "scene_hc3"), stored)
        assertEquals("Night", widgets.getViewFor(widgetId).findViewById<TextView>(R.id.tv_widget_scene_view_title).text.toString())
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(widgetId, shadowOf(activity).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        assertEquals(true, activity.isFinishing)
    }

    /**
     * The open-app button shows for the login, widget-acceptance and terms codes and stays gone
     * for NO_SCENES and CONNECTION_FAILURE. Widget 7 is never created, so only the screens are
     * checked.
     */
    @Test fun eachErrorReplyShowsItsScreen() {
        val screens = listOf(
            Triple("USER_NOT_LOGGED", "Not logged in", View.VISIBLE), Triple("ACCEPTANCE_NEEDED", "Widgets not allowed", View.VISIBLE),
            Triple("TOS_NOT_ACCEPTED", "Terms not accepted", View.VISIBLE), Triple("NO_SCENES", "No scenes", View.GONE),
            Triple("CONNECTION_FAILURE", "Error", View.GONE))
        screens.forEach { (code, title, openApp) ->
            val activity = configure(7).get()
            Js.fail(code, "Home Center unreachable")
            activity.shot("scene_configuration_error_$code")
            assertEquals(title, activity.findViewById<TextView>(R.id.errorTitle).text.toString())
            assertEquals(View.GONE, activity.findViewById<View>(R.id.listProgress).visibility)
            assertEquals(openApp, activity.findViewById<View>(R.id.openAppButton).visibility)
        }
        // The error text carries the failure's message; this activity is built without a widget id
        // extra.
        assertEquals("Home Center unreachable", Robolectric.buildActivity(WidgetSceneConfigurationActivity::class.java).setup().get()
            .also { Js.fail("CONNECTION_FAILURE", "Home Center unreachable") }.findViewById<TextView>(R.id.errorText).text.toString())
    }

    /**
     * Both widgets are drawn in one onUpdate; the second is saved for HC-2 with a null path, so it
     * is foreign and gets the default icon.
     */
    @Test fun providerDrawsEachStoredWidgetAndItsClickStartsTheActionService() {
        hcRepository.hashAndSaveHcSerial("HC-1")
        hcRepository.hashAndSaveLogin("anna")
        hcRepository.hashAndSaveApiVersion("api5000")
        hcRepository.setWidgetUsageAccepted(true)
        hcRepository.setToSAccepted(true)
        val active = widgets.createWidget(WidgetSceneProvider::class.java, R.layout.widget_scene)
        val foreign = widgets.createWidget(WidgetSceneProvider::class.java, R.layout.widget_scene)
        repository.saveWidgetData(active, SceneWidgetStoredData(active, 3, "Morning", "HC-1".sha256(), "anna".sha256(), "scene"))
        repository.saveWidgetData(foreign, SceneWidgetStoredData(foreign, 4, "Away", "HC-2".sha256(), "anna".sha256(), null))

        WidgetSceneProvider().onUpdate(app, AppWidgetManager.getInstance(app), intArrayOf(active, foreign))

        val views = listOf(active, foreign).map { widgets.getViewFor(it) }
        // Glide draws the icons from its own threads: the bundled one by path, else the default for API 5000.
        val icons = listOf(Color.rgb(0x43, 0xA0, 0x47), Color.rgb(0x39, 0x49, 0xAB))
        // Polls the centre pixel of each icon until both loads have landed.
        waitFor { views.map { it.iconCenter() } == icons }
        views[0].shot("scene_widget_active", 240, 240)
        views[1].shot("scene_widget_foreign", 240, 240)
        assertEquals(listOf("Morning", "Away"), views.map { it.findViewById<TextView>(R.id.tv_widget_scene_view_title).text.toString() })
        // The foreign widget shows its progress bar; the owned one hides it.
        assertEquals(listOf(View.GONE, View.VISIBLE), views.map { it.findViewById<View>(R.id.pb_scene_progress_bar).visibility })

        // Even the foreign widget's click starts the action service with its id; refusal happens
        // inside the service.
        views[1].findViewById<View>(R.id.widgetRoot).performClick()
        val started = shadowOf(app).nextStartedService
        assertEquals(WidgetSceneActionService::class.java.name, started.component!!.className)
        assertEquals(foreign, started.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
    }

    /**
     * Refusals in order: unknown id 99, then a widget saved for bob, then an owned widget before
     * acceptance. After acceptance each reply maps to exactly one toast.
     */
    @Test fun actionServiceRefusesInItsOrderElseRunsTheSceneAndToastsTheOutcome() {
        hcRepository.hashAndSaveHcSerial("HC-1")
        hcRepository.hashAndSaveLogin("anna")
        val widget = widgets.createWidget(WidgetSceneProvider::class.java, R.layout.widget_scene)
        val foreign = widgets.createWidget(WidgetSceneProvider::class.java, R.layout.widget_scene)
        repository.saveWidgetData(widget, SceneWidgetStoredData(widget, 3, "Morning", "HC-1".sha256(), "anna".sha256(), "scene"))
        repository.saveWidgetData(foreign, SceneWidgetStoredData(foreign, 4, "Away", "HC-1".sha256(), "bob".sha256(), "scene"))
        // Starts the service directly and waits for a new toast or a started service, the latter
        // being the outgoing call.
        fun tap(widgetId: Int) {
            val toasts = ShadowToast.shownToastCount()
            val intent = Intent(app, WidgetSceneActionService::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
            Robolectric.buildService(WidgetSceneActionService::class.java, intent).create().startCommand(0, 1)
            waitFor { ShadowToast.shownToastCount() > toasts || shadowOf(app).peekNextStartedService() != null }
        }
        // Visibility of the in-widget progress view, which marks a scene run in flight.
        fun progressOf(widgetId: Int) = widgets.getViewFor(widgetId).findViewById<View>(R.id.progressBar).visibility

        tap(99)
        assertEquals("This widget has been removed", ShadowToast.getTextOfLatestToast())
        tap(foreign)
        assertEquals("This widget belongs to another Home Center or user", ShadowToast.getTextOfLatestToast())
        tap(widget)
        assertEquals("Allow widgets in the app first.", ShadowToast.getTextOfLatestToast())

        hcRepository.setWidgetUsageAccepted(true)
        val outcomes = listOf<Pair<() -> Any, String>>(
            { Js.answer("true") } to "Running scene: Morning",
            { Js.fail("FORBIDDEN_FAILURE", "403") } to "You are not allowed to run this scene",
            { Js.fail("TOS_NOT_ACCEPTED", "terms") } to "Accept the terms of service in the app to run scenes",
            { Js.fail("CONNECTION_FAILURE", "Home Center offline") } to "Home Center offline")
        outcomes.forEach { (reply, toast) ->
            tap(widget)
            // While the call is pending the progress shows; peek reads the call's JSON body
            // without removing it, and its params must hold scene id 3.
            assertEquals(View.VISIBLE, progressOf(widget))
            assertEquals("[3]", shadowOf(app).peekNextStartedService().getStringExtra("body")!!.let { JsonParser.parseString(it).asJsonObject["params"].toString() })
            reply()
            idle()
            // Every reply, success or failure, sets the progress back to INVISIBLE before the
            // toast is checked.
            assertEquals(View.INVISIBLE, progressOf(widget))
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
        }
    }
}

/**
 * Centre pixel of the widget's icon; the cast fails the test if the icon is not a bitmap yet.
 */
private fun View.iconCenter() = (findViewById<ImageView>(R.id.iv_widget_scene_view_icon).drawable as BitmapDrawable).bitmap.let { it.getPixel(it.width / 2, it.height / 2) }

/**
 * Lowercase hex SHA-256 of the string's UTF-8 bytes, two digits per byte, 64 characters in all.
 */
private fun String.sha256() = java.security.MessageDigest.getInstance("SHA-256").digest(toByteArray()).joinToString("") { "%02x".format(it) }
