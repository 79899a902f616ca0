/*
 * Connects home-screen widgets to background work. It picks a layout for each widget type and
 * makes a tap on the widget root start a given IntentService. It also lets that service go
 * foreground on Android 8 and later. A service started through getForegroundService on Android 8+
 * has to call startForeground soon after it starts, so it is expected to call
 * startForegroundIfOreo.
 */
package com.ralmefen.homecenter.widgets

import android.annotation.SuppressLint
import android.app.IntentService
import android.app.PendingIntent
import android.app.Service
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.RemoteViews

import com.ralmefen.homecenter.R
import com.ralmefen.homecenter.bridge.SourceHelper

class WidgetHelper {

    fun getRemoteViewsForWidget(packageName: String, type: WidgetType): RemoteViews {
        // Only SCENE and HEATING_ZONE have their own layouts. Every other type falls back to the
        // scene layout.
        return when (type) {
            WidgetType.SCENE -> RemoteViews(packageName, R.layout.widget_scene)
            WidgetType.HEATING_ZONE -> RemoteViews(packageName, R.layout.widget_heating_zone)
            else -> RemoteViews(packageName, R.layout.widget_scene)
        }
    }

    fun <W : IntentService> mapServiceToOnClick(context: Context, widgetId: Int, remoteViews: RemoteViews, c: Class<W>) {
        val intent = Intent(context, c)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)

        // The widget ID is also the request code, so each widget gets its own PendingIntent.
        // Because the extras alone do not tell PendingIntents apart, two widgets would otherwise
        // share one intent and the last widget ID would win.
        val intentService = getForegroundService(context, widgetId, intent, 0)
        remoteViews.setOnClickPendingIntent(R.id.widgetRoot, intentService)
    }

    @SuppressLint("NewApi")
    fun getForegroundService(context: Context, widgetId: Int, serviceIntent: Intent, flags: Int): PendingIntent {
        // From API 26 a background app cannot start a service freely, so the foreground variant is
        // used there.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PendingIntent.getForegroundService(context, widgetId,
                    serviceIntent, flags)
        } else {
            PendingIntent.getService(context, widgetId,
                    serviceIntent, flags)
        }
    }

    fun startForegroundIfOreo(service: Service) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The notification ID is fixed at 1, so every service that calls this shares one
            // notification slot.
            service.startForeground(1, NotificationHelper.buildNotification(service.applicationContext, SourceHelper.getTranslatedSource(service.resources, "widget")))
        }
    }
}
