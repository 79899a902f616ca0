/*
 * Holds shared widget view logic. Subclasses supply update and the current widget ids, and every
 * account or consent event funnels into one loop that re-renders each widget. It also toggles the
 * progress bar and returns a configuration result to a launching activity.
 */
package com.ralmefen.homecenter.widgets.base

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.view.View

import com.ralmefen.homecenter.R
import com.ralmefen.homecenter.hc.HcRepository
import com.ralmefen.homecenter.hc.isApi5000
import com.ralmefen.homecenter.widgets.WidgetHelper
import com.ralmefen.homecenter.widgets.WidgetType

import timber.log.Timber

abstract class BaseWidgetView(
    private val context: Context,
    private val widgetHelper: WidgetHelper,
    private val hcRepository: HcRepository
) {

    /**
     * Sets the given result code on the activity with the widget id in EXTRA_APPWIDGET_ID, which
     * lets the host tell which widget the result is for, and then finishes the activity.
     */
    protected fun setResultDataToWidget(result: Int, widgetId: Int, activity: Activity) {
        Timber.v("setResultDataToWidget $widgetId, $result")
        activity.run {
            val resultData = Intent()
            resultData.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
            setResult(result, resultData)
            finish()
        }
    }

    /**
     * A widget is active only when its stored serial and login equal the repository's current
     * hashed values and both widget usage and terms of service are accepted.
     */
    protected fun isActive(widget: BaseWidgetStoredData): Boolean {
        return hcRepository.hashedHcSerial == widget.hcSerial && hcRepository.hashedLogin == widget.login && hcRepository.isWidgetsUsageAccepted() && hcRepository.isToSAccepted()
    }

    /**
     * Builds fresh RemoteViews for the type with only the progress bar visibility set, then pushes
     * them with updateAppWidget for this id.
     */
    fun showProgress(widgetId: Int, widgetType: WidgetType) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val widget = widgetHelper.getRemoteViewsForWidget(context.packageName, widgetType)
        widget.setViewVisibility(R.id.progressBar, View.VISIBLE)
        appWidgetManager.updateAppWidget(widgetId, widget)
    }

    fun hideProgress(widgetId: Int, widgetType: WidgetType) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val widget = widgetHelper.getRemoteViewsForWidget(context.packageName, widgetType)
        widget.setViewVisibility(R.id.progressBar, View.INVISIBLE)
        appWidgetManager.updateAppWidget(widgetId, widget)

    }

    fun widgetsAccepted() {
        updateAllWidgets()
    }

    /**
     * Every event method below ends here, so each id from getAppWidgetsIds is passed to the
     * subclass's update.
     */
    private fun updateAllWidgets() {
        getAppWidgetsIds().forEach {
            Timber.v("updating widget $it with active state: true")
            update(context, it)
        }
    }

    abstract fun update(context: Context, widgetId: Int)

    fun hcChanged() {
        updateAllWidgets()
    }

    fun tosAccepted() {
        updateAllWidgets()
    }

    fun tosAcceptanceRevoke() {
        updateAllWidgets()
    }

    fun widgetsAcceptanceRevoked() {
        updateAllWidgets()
    }


    abstract fun getAppWidgetsIds(): IntArray
    fun isApi5000(): Boolean {
        return hcRepository.isApi5000()
    }
}
