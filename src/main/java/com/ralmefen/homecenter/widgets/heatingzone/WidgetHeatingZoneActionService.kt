/*
 * Runs widget button actions in the background for heating zone widgets. handleBackgroundTask
 * loads the widget's stored data and checks two things in order: that the widget matches the
 * current HC and login, and that widget usage is accepted. Only then does it branch on the action
 * string. REFRESH fetches the zone through the bridge, rewrites the stored data and re-renders it.
 * SHOW_PICKER opens the picker activity. TURN_OFF dispatches TurnOffManualAction and, on success,
 * chains into refresh. Progress is shown before each bridge call and hidden on both the success
 * and failure paths.
 */
package com.ralmefen.homecenter.widgets.heatingzone

import android.content.Intent
import android.widget.Toast

import com.ralmefen.homecenter.R
import com.ralmefen.homecenter.bridge.AsyncCallback
import com.ralmefen.homecenter.bridge.BridgeActionDispatcher
import com.ralmefen.homecenter.bridge.Source
import com.ralmefen.homecenter.bridge.errors.TosNotAcceptedError
import com.ralmefen.homecenter.errors.TranslatedError
import com.ralmefen.homecenter.utils.empty
import com.ralmefen.homecenter.widgets.WidgetRepository
import com.ralmefen.homecenter.widgets.WidgetType
import com.ralmefen.homecenter.widgets.base.WidgetBaseActionService
import com.ralmefen.homecenter.widgets.heatingzone.actions.GetHeatingZoneAction
import com.ralmefen.homecenter.widgets.heatingzone.actions.GetHeatingZoneActionResponse
import com.ralmefen.homecenter.widgets.heatingzone.actions.TurnOffManualAction
import com.ralmefen.homecenter.widgets.heatingzone.ui.WidgetHeatingZonePickerActivity

import org.koin.android.ext.android.inject

import timber.log.Timber

class WidgetHeatingZoneActionService() : WidgetBaseActionService("WidgetHeatingZoneActionService") {
    private val bridgeActionDispatcher: BridgeActionDispatcher by inject()
    private val heatingZoneWidgetView: HeatingZoneWidgetView by inject()
    private val widgetRepository: WidgetRepository by inject()

    override fun handleBackgroundTask(action: String, widgetId: Int) {
        // If no data is stored for this id, the user gets a "widget removed" toast instead.
        widgetRepository.getWidgetData(widgetId, HeatingZoneWidgetStoredData::class.java)?.let {
            Timber.v("handleBackgroundTask() $it \n ${hcRepository.hashedHcSerial} \n ${hcRepository.hashedLogin}")
            // The ownership and acceptance checks come first, so no action runs for a mismatched
            // widget; an unknown action string is silently ignored.
            when {
                widgetDoesNotMatchHcOrLogin(it) -> {
                    handleActionToast(R.string.widget_doesnt_match_hc_or_login)
                }
                !hcRepository.isWidgetsUsageAccepted() -> {
                    handleActionToast(R.string.widgets_not_accepted_text)
                }
                action == "REFRESH" -> {
                    refresh(widgetId, it.heatingZoneId)
                }
                action == "SHOW_PICKER" -> {
                    showPicker(widgetId)
                }
                action == "TURN_OFF" -> {
                    turnOff(widgetId, it.heatingZoneId)
                }
                else -> {}
            }
        } ?: handleActionToast(R.string.widget_removed)
    }

    private fun refresh(widgetId: Int, heatingZoneId: Int) {
        Timber.v("refresh()")
        // Progress stays visible until the callback runs, because dispatch returns its result
        // asynchronously.
        heatingZoneWidgetView.showProgress(widgetId, WidgetType.HEATING_ZONE)
        bridgeActionDispatcher.dispatch(
                Source.WIDGET,
                GetHeatingZoneAction(heatingZoneId, object : AsyncCallback<Any, TranslatedError> {
            override fun onSuccess(result: Any) {
                Timber.v("onSuccess: $result")
                // The cast requires GetHeatingZoneAction to report a GetHeatingZoneActionResponse;
                // any other type throws ClassCastException.
                val response = result as GetHeatingZoneActionResponse
                // A null serial or login is replaced with String.empty() before hashing. The newly
                // saved hashes are then written into the widget data, so later ownership checks
                // compare against them.
                hcRepository.hashAndSaveHcSerial(response.hcSerial ?: String.empty())
                hcRepository.hashAndSaveLogin(response.login ?: String.empty())
                // Requires response.zone to be non-null; a null zone throws before anything is
                // saved.
                widgetRepository.saveWidgetData(
                        widgetId,
                        HeatingZoneWidgetStoredData(
                                widgetId,
                                response.zone!!.id,
                                hcRepository.hashedHcSerial,
                                hcRepository.hashedLogin,
                                response.zone!!.name,
                                response.zone!!.mode,
                                response.zone!!.timestamp,
                                response.zone!!.temperature,
                                response.zone!!.temperatureType
                        )
                )
                // update rewrites every field from the data just saved, so the widget shows the
                // fresh zone state.
                heatingZoneWidgetView.hideProgress(widgetId, WidgetType.HEATING_ZONE)
                heatingZoneWidgetView.update(applicationContext, widgetId)
            }

            override fun onFailure(error: TranslatedError) {
                Timber.v("refresh() onFailure: ${error.message}")
                heatingZoneWidgetView.hideProgress(widgetId, WidgetType.HEATING_ZONE)
                // A terms-not-accepted error gets its own message; any other error shows its
                // translated message.
                handleActionToast(
                        when (error) {
                            is TosNotAcceptedError -> getString(R.string.widget_run_heating_zone_failed_tos_not_accepted)
                            else -> error.message
                        }
                )
            }
        }))
    }

    private fun showPicker(widgetId: Int) {
        val intent = Intent(applicationContext, WidgetHeatingZonePickerActivity::class.java).apply {
            // NEW_TASK is required because the activity is started from a service, not from an
            // activity context.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // The widget id is passed under "WIDGET_ID" so the picker knows which widget it is
            // configuring.
            putExtra("WIDGET_ID", widgetId)
        }
        startActivity(intent)
    }

    private fun turnOff(widgetId: Int, heatingZoneId: Int) {
        Timber.v("widget turn off manual")
        heatingZoneWidgetView.showProgress(widgetId, WidgetType.HEATING_ZONE)
        bridgeActionDispatcher.dispatch(
            Source.WIDGET,
            TurnOffManualAction(heatingZoneId, object : AsyncCallback<Any, TranslatedError> {
            override fun onSuccess(result: Any) {
                Timber.v("onSuccess: $result")
                // Success does not render directly. refresh re-fetches the zone so the widget
                // shows its new mode, and it shows the progress again until that fetch finishes.
                refresh(widgetId, heatingZoneId)
            }

            override fun onFailure(error: TranslatedError) {
                Timber.v("onFailure: ${error.message}")
                // Unlike refresh, this failure path shows a Toast directly rather than calling
                // handleActionToast.
                Toast.makeText(applicationContext, error.message, Toast.LENGTH_SHORT).show()
                heatingZoneWidgetView.hideProgress(widgetId, WidgetType.HEATING_ZONE)
            }
        }))
    }
}
