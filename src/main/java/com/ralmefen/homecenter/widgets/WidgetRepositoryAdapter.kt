/*
 * Stores widget data by turning each object into JSON with Gson and keeping it in key-value
 * persistence under a key built from the widget ID. To read a widget back correctly, the class
 * passed to getWidgetData must match the type that was saved.
 */
package com.ralmefen.homecenter.widgets

import com.ralmefen.homecenter.persistence.KeyValuePersistence
import com.ralmefen.homecenter.utils.empty
import com.google.gson.Gson

import timber.log.Timber

class WidgetRepositoryAdapter(private val persistence: KeyValuePersistence, private val gson: Gson):WidgetRepository {

    override fun <W> getWidgetData(widgetId: Int, widgetClass: Class<W>): W? {
        val widgetKey = buildWidgetKey(widgetId)
        val rawWidget = persistence.getString(widgetKey, String.empty())
        val widget = gson.fromJson(rawWidget, widgetClass)
        Timber.v("WidgetHelper getWidgetData %s", widget)
        return widget
    }

    override fun <W> saveWidgetData(widgetId: Int, widget: W) {
        val rawWidget = gson.toJson(widget)
        Timber.v("WidgetHelper saveWidgetData %s", rawWidget)
        val widgetKey = buildWidgetKey(widgetId)
        persistence.saveString(widgetKey, rawWidget)
    }

    override fun deleteWidgetData(widgetId: Int) {
        // Removes the stored entry, so a later getWidgetData for this ID no longer finds the saved
        // JSON.
        persistence.remove(buildWidgetKey(widgetId))
    }

    private fun buildWidgetKey(widgetId: Int): String {
        // For example, widget 42 is stored under Widget42.
        return "Widget$widgetId"
    }
}
