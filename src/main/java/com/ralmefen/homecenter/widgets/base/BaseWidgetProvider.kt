/*
 * Gives each widget id in an update broadcast to the subclass's updateWidget. When widgets are
 * removed, it deletes each removed widget's stored data through the injected WidgetRepository
 * before passing the deletion on to the platform handler.
 */
package com.ralmefen.homecenter.widgets.base

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context

import com.ralmefen.homecenter.widgets.WidgetRepository

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

abstract class BaseWidgetProvider : AppWidgetProvider(), KoinComponent {

    private val widgetRepository: WidgetRepository by inject()

    /**
     * Each id is updated independently, and an empty array does nothing; the manager argument is
     * not used.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager?, widgetIds: IntArray) {
        widgetIds.forEach {
            updateWidget(context, it)
        }
    }

    abstract fun updateWidget(context: Context, widgetId: Int)

    override fun onDeleted(context: Context?, widgetIds: IntArray) {
        // Stored data is removed before calling super, so it is cleared even for ids the platform
        // has already dropped.
        deleteAllDeletedWidgetsData(widgetIds)
        super.onDeleted(context, widgetIds)
    }

    private fun deleteAllDeletedWidgetsData(widgetIds: IntArray) {
        widgetIds.forEach {
            widgetRepository.deleteWidgetData(it)
        }
    }
}
