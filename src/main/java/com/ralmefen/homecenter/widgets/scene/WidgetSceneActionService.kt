/*
 * Handles taps on scene widgets in the background and runs the stored scene. handleBackgroundTask
 * looks up the widget's record and rejects the tap with a toast when the record belongs to another
 * HC or login, or when widget use isn't accepted. Otherwise it calls runScene. runScene shows
 * progress on the widget, dispatches RunSceneAction through the bridge, and hides progress and
 * toasts the outcome from the callback.
 */
package com.ralmefen.homecenter.widgets.scene

import com.ralmefen.homecenter.R
import com.ralmefen.homecenter.bridge.AsyncCallback
import com.ralmefen.homecenter.bridge.BridgeActionDispatcher
import com.ralmefen.homecenter.bridge.Source
import com.ralmefen.homecenter.bridge.errors.ForbiddenError
import com.ralmefen.homecenter.bridge.errors.TosNotAcceptedError
import com.ralmefen.homecenter.errors.TranslatedError
import com.ralmefen.homecenter.widgets.WidgetRepository
import com.ralmefen.homecenter.widgets.WidgetType
import com.ralmefen.homecenter.widgets.base.WidgetBaseActionService
import com.ralmefen.homecenter.widgets.scene.actions.RunSceneAction

import org.koin.android.ext.android.inject

import timber.log.Timber

class WidgetSceneActionService : WidgetBaseActionService("WidgetSceneActionService") {

    private val sceneWidgetView: SceneWidgetView by inject()
    private val widgetRepository: WidgetRepository by inject()
    private val bridgeActionDispatcher: BridgeActionDispatcher by inject()

    /**
     * A missing record means the widget was removed, so only the removed toast is shown.
     */
    override fun handleBackgroundTask(action: String, widgetId: Int) {
        widgetRepository
            .getWidgetData(
                widgetId,
                SceneWidgetStoredData::class.java
            )
            ?.let { widgetData ->
                Timber.v(
                    "handleBackgroundTask() " +
                            "$widgetData \n " +
                            "${hcRepository.hashedHcSerial} \n " +
                            hcRepository.hashedLogin
                )
                // Checks run in order: HC or login mismatch first, then widget acceptance; the
                // first that fails picks the toast and stops the run.
                when {
                    widgetDoesNotMatchHcOrLogin(widgetData) ->
                        handleActionToast(R.string.widget_doesnt_match_hc_or_login)
                    !hcRepository.isWidgetsUsageAccepted() ->
                        handleActionToast(R.string.widgets_not_accepted_text)
                    else -> runScene(widgetData, widgetId)
                }
            } ?: run {
            handleActionToast(R.string.widget_removed)
        }
    }

    private fun runScene(sceneWidget: SceneWidgetStoredData, widgetId: Int) {
        Timber.v("runScene()")
        // Redraws the widget from stored data before showing progress on top of it.
        sceneWidgetView.update(applicationContext, widgetId)
        sceneWidgetView.showProgress(widgetId, WidgetType.SCENE)
        bridgeActionDispatcher.dispatch(Source.WIDGET,
            RunSceneAction(sceneWidget.sceneId, object : AsyncCallback<Any, TranslatedError> {
                override fun onSuccess(result: Any) {
                    Timber.v("runScene() onSuccess: $result")
                    // Progress is hidden in both callbacks before the toast.
                    sceneWidgetView.hideProgress(widgetId, WidgetType.SCENE)
                    // The toast text is the running string followed directly by the scene title.
                    handleActionToast(
                        applicationContext.resources.getString(R.string.widget_scene_running) + sceneWidget.title
                    )
                }

                override fun onFailure(error: TranslatedError) {
                    Timber.v("runScene() onFailure: ${error.message}")
                    sceneWidgetView.hideProgress(widgetId, WidgetType.SCENE)
                    // Forbidden and TOS errors get fixed messages; any other error shows its own
                    // message text.
                    handleActionToast(when (error) {
                        is ForbiddenError -> getString(R.string.widget_run_scene_failed)
                        is TosNotAcceptedError -> getString(R.string.widget_run_scene_failed_tos_not_accepted)
                        else -> error.message
                    })
                }
            }))
    }
}
