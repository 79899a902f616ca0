/*
 * Builds and pushes the home-screen widget layout for a single heating zone. createWidget copies a
 * zone into stored data, saves it under the widget id, renders it and reports the result to the
 * configuring activity. update reads that stored data back and fills RemoteViews with the
 * temperature, a status line that depends on the mode, the mode image, the refresh time and the
 * name. It then wires three buttons to intents for WidgetHeatingZoneActionService. Rendering
 * depends entirely on stored data, so data must be saved before update is called.
 */
package com.ralmefen.homecenter.widgets.heatingzone

import android.app.Activity
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews

import com.ralmefen.homecenter.R
import com.ralmefen.homecenter.hc.HcRepository
import com.ralmefen.homecenter.helpers.getRefreshTime
import com.ralmefen.homecenter.helpers.getRemainingTime
import com.ralmefen.homecenter.utils.empty
import com.ralmefen.homecenter.widgets.WidgetHelper
import com.ralmefen.homecenter.widgets.WidgetRepository
import com.ralmefen.homecenter.widgets.WidgetType
import com.ralmefen.homecenter.widgets.base.BaseWidgetView

import timber.log.Timber

class HeatingZoneWidgetView(
    private val context: Context,
    private val widgetHelper: WidgetHelper,
    private val widgetRepository: WidgetRepository,
    hcRepository: HcRepository
) : BaseWidgetView(context, widgetHelper, hcRepository) {
    /**
     * Created on first use and used by update to push layouts.
     */
    private val manager: AppWidgetManager by lazy { AppWidgetManager.getInstance(context) }


    /**
     * Lists the ids of all widgets bound to WidgetHeatingZoneProvider.
     */
    override fun getAppWidgetsIds(): IntArray =
        AppWidgetManager.getInstance(context).getAppWidgetIds(
            ComponentName(context, WidgetHeatingZoneProvider::class.java)
        )

    fun createWidget(zone: HeatingZone, widgetId: Int, hcSerial: String, hcLogin: String, activity: Activity) {
        Timber.v("createWidget " + widgetId)
        val data = HeatingZoneWidgetStoredData(
                widgetId,
                zone.id,
                hcSerial,
                hcLogin,
                zone.name,
                zone.mode,
                zone.timestamp,
                zone.temperature,
                zone.temperatureType
        )
        // This save must come before update, which reads the data back by widgetId and does
        // nothing if none is found.
        widgetRepository.saveWidgetData(widgetId, data)
        update(context, widgetId)
        // The configuring activity gets RESULT_OK only after the first render.
        setResultDataToWidget(Activity.RESULT_OK, widgetId, activity)
    }

    override fun update(context: Context, widgetId: Int) {
        // If no data is stored for this id, the widget is left unchanged.
        widgetRepository.getWidgetData(widgetId, HeatingZoneWidgetStoredData::class.java)?.let {
            val packageName = context.packageName
            val remoteViews = widgetHelper.getRemoteViewsForWidget(packageName, WidgetType.HEATING_ZONE)
            Timber.v("update heating zone widget: " + it)
            remoteViews.setTextViewText(R.id.widget_heating_zone_temperature, getTemperature(it))
            remoteViews.setTextViewText(R.id.widget_heating_zone_timestamp, getFormattedTimestamp(it, context))
            // A null mode falls back to resource id 0 instead of a mode drawable.
            remoteViews.setImageViewResource(R.id.widget_heating_zone_image, it.mode?.widgetDrawableId ?: 0)
            remoteViews.setTextViewText(R.id.widget_refresh_time, getRefreshTime(context))
            remoteViews.setTextViewText(R.id.widget_heating_zone_name, it.name)
            // Every full render hides the progress bar shown during refresh or turn-off.
            remoteViews.setViewVisibility(R.id.widget_heating_zone_progress_bar, View.INVISIBLE)
            // The image container is hidden while the zone is active and shown otherwise.
            remoteViews.setViewVisibility(R.id.widget_container_heating_zone_image, if (isActive(it)) View.GONE else View.VISIBLE)
            // The turn-off button is shown only in MANUAL mode, the only mode that the service's
            // TURN_OFF path turns off.
            remoteViews.setViewVisibility(R.id.widget_heating_zone_turn_off, if (it.mode == HeatingMode.MANUAL) View.VISIBLE else View.GONE)
            setButtonActions(remoteViews, context, widgetId)
            // Uses the stored widgetId, which matches the requested id because both save paths
            // store the data under that same id.
            manager.updateAppWidget(it.widgetId, remoteViews)
        }
    }

    /**
     * For example, 21 with CELSIUS gives "21°C"; any other type, including null, gets "°F".
     */
    private fun getTemperature(data: HeatingZoneWidgetStoredData): String =
        data.temperature.toString() + if (data.temperatureType == TemperatureType.CELSIUS) "°C" else "°F"

    /**
     * MANUAL shows the remaining time derived from the timestamp, VACATION and SCHEDULE show
     * upper-cased labels, and any other mode, including null, shows nothing.
     */
    private fun getFormattedTimestamp(data: HeatingZoneWidgetStoredData, context: Context): String =
        when (data.mode) {
            HeatingMode.MANUAL -> getRemainingTime(context, data.timestamp)
            HeatingMode.VACATION -> context.getString(R.string.vacation).toUpperCase()
            HeatingMode.SCHEDULE -> context.getString(R.string.schedule).toUpperCase()
            else -> String.empty()
        }

    /**
     * Each button is told apart only by its action string, which the service matches exactly.
     */
    private fun setButtonActions(remoteViews: RemoteViews, context: Context, widgetId: Int) {
        remoteViews.setOnClickPendingIntent(
                R.id.widget_heating_zone_picker,
                getPendingIntent(context, "SHOW_PICKER", widgetId)
        )
        remoteViews.setOnClickPendingIntent(
                R.id.widget_heating_zone_turn_off,
                getPendingIntent(context, "TURN_OFF", widgetId)
        )
        remoteViews.setOnClickPendingIntent(
                R.id.widget_refresh_image,
                getPendingIntent(context, "REFRESH", widgetId)
        )
    }

    private fun getPendingIntent(context: Context, action: String, widgetId: Int): PendingIntent {
        val intent = Intent(context, WidgetHeatingZoneActionService::class.java)
        intent.action = action
        // The service uses this id to load the widget's stored data.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        // FLAG_UPDATE_CURRENT makes a matching existing PendingIntent take the new extras.
        return widgetHelper.getForegroundService(context, widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }
}
