/*
 * Stores, loads and deletes data objects, one per widget ID.
 */
package com.ralmefen.homecenter.widgets

interface WidgetRepository {
    fun <W> getWidgetData(widgetId: Int, widgetClass: Class<W>): W?
    fun <W> saveWidgetData(widgetId: Int, widget: W)
    fun deleteWidgetData(widgetId: Int)
}
