package com.ralmefen.homecenter.widgets.base

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.pm.ActivityInfo
import android.os.Bundle

import androidx.fragment.app.FragmentActivity

import com.ralmefen.homecenter.R

import timber.log.Timber

abstract class BaseWidgetConfigurationActivity : FragmentActivity() {

    /**
     * Lazy so the intent is read after the activity is attached; falls back to
     * INVALID_APPWIDGET_ID when the extra is absent.
     */
    val widgetId: Int by lazy { intent?.extras?.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID) ?: AppWidgetManager.INVALID_APPWIDGET_ID }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setOrientation()
    }

    private fun setOrientation() {
        requestedOrientation = if (resources.getBoolean(R.bool.portrait_only)) {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }
    }

    protected fun initIdOfCurrentWidget() {
        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if the user presses the back button.
        setResult(Activity.RESULT_CANCELED)
        Timber.v("initIdOfCurrentWidget $widgetId")
    }

    /**
     * Finishing on pause means leaving the screen abandons configuration and the canceled result
     * stands.
     */
    override fun onPause() {
        super.onPause()
        finish()
    }

    /**
     * Finishing without setting OK leaves the canceled result, so the host drops the widget.
     */
    override fun onBackPressed() {
        finish()
    }
}
