/*
 * Provides a base IntentService for widget actions. Each intent is turned on the worker thread
 * into an action string and widget id for the subclass. Helpers post toasts to the main thread and
 * check whether a widget still matches the current serial and login.
 */
package com.ralmefen.homecenter.widgets.base

import android.app.IntentService
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.support.annotation.StringRes
import android.widget.Toast

import com.ralmefen.homecenter.hc.HcRepository
import com.ralmefen.homecenter.utils.centeredToast
import com.ralmefen.homecenter.utils.empty
import com.ralmefen.homecenter.widgets.WidgetHelper

import org.koin.android.ext.android.inject

abstract class WidgetBaseActionService(name: String) : IntentService(name) {

    private val widgetHelper: WidgetHelper by inject()
    protected val hcRepository: HcRepository by inject()

    override fun onCreate() {
        super.onCreate()

        widgetHelper.startForegroundIfOreo(this)
    }

    override fun onHandleIntent(intent: Intent?) {
        // A null intent is ignored. A missing action falls back to String.empty() and a missing id
        // to INVALID_APPWIDGET_ID, so subclasses must handle both.
        intent?.let {
            handleBackgroundTask(it.action ?: String.empty(), it.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID))
        }
    }

    abstract fun handleBackgroundTask(action: String, widgetId: Int)

    private val mainThreadHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * Intents are handled off the main thread, so toasts are posted to the main looper; the
     * Boolean is Handler.post's result.
     */
    protected fun handleActionToast(@StringRes stringResId: Int): Boolean {
        return mainThreadHandler.post {
            applicationContext.centeredToast(stringResId, Toast.LENGTH_SHORT)
        }
    }

    protected fun handleActionToast(text: String): Boolean {
        return mainThreadHandler.post {
            applicationContext.centeredToast(text, Toast.LENGTH_SHORT)
        }
    }

    /**
     * Checks only serial and login, not the acceptance flags that isActive also requires.
     */
    protected fun widgetDoesNotMatchHcOrLogin(widget: BaseWidgetStoredData): Boolean {
        return hcRepository.hashedHcSerial != widget.hcSerial || hcRepository.hashedLogin != widget.login
    }
}
