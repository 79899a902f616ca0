/*
 * Receives JSON-RPC reply strings from the JavaScript side, parses them into RpcResponse, and
 * routes each one to the callback of the pending Action whose request id it carries. The matching
 * action is removed from BridgeActionStore on lookup, so a reply reaches a stored action's
 * callback at most once. Before the callback runs, each handled reply also updates the
 * repository's terms-of-service and widget-usage acceptance flags. Successful results are
 * deserialized with Gson into the response class mapped for the action type, or passed as Unit
 * when no mapping exists.
 */
package com.ralmefen.homecenter.bridge

import com.ralmefen.homecenter.bridge.errors.AcceptanceError
import com.ralmefen.homecenter.bridge.errors.ParsingError
import com.ralmefen.homecenter.bridge.errors.TosNotAcceptedError
import com.ralmefen.homecenter.errors.ErrorFactory
import com.ralmefen.homecenter.hc.HcRepository
import com.ralmefen.homecenter.widgets.heatingzone.actions.GetHeatingZoneAction
import com.ralmefen.homecenter.widgets.heatingzone.actions.GetHeatingZoneActionResponse
import com.ralmefen.homecenter.widgets.heatingzone.actions.GetHeatingZonesAction
import com.ralmefen.homecenter.widgets.heatingzone.actions.GetHeatingZonesActionResponse
import com.ralmefen.homecenter.widgets.scene.actions.GetScenesAction
import com.ralmefen.homecenter.widgets.scene.actions.GetScenesActionResponse
import com.google.gson.Gson
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import timber.log.Timber
import kotlin.jvm.javaObjectType
import kotlin.reflect.KClass

class JsResponseHandler : KoinComponent {
    private val bridgeActionStore: BridgeActionStore by inject()
    private val hcRepository: HcRepository by inject()
    private val errorFactory: ErrorFactory by inject()
    private val gson: Gson by inject()

    // Action types whose result is parsed into a response class; other actions get Unit
    private val responseMapper: Map<KClass<*>, KClass<*>> = mapOf(
            GetScenesAction::class to GetScenesActionResponse::class,
            GetHeatingZonesAction::class to GetHeatingZonesActionResponse::class,
            GetHeatingZoneAction::class to GetHeatingZoneActionResponse::class
    )

    fun processResponse(response: String) {
        Timber.tag("GEOFENCING").v("NATIVE: $response")
        // Malformed input does not throw here, because fromString yields a response with request
        // id -1 instead.
        val rpcResponse = RpcResponse.fromString(response, errorFactory)
        // When the store has no action for the id, the reply is dropped without touching the
        // acceptance flags.
        when (val action = getActionForRequestId(rpcResponse)) {
            is ActionNotFound -> return
            else -> handleResponse(rpcResponse, action)
        }
    }

    private fun getActionForRequestId(rpcResponse: RpcResponse): Action {
        return bridgeActionStore.getActionAndDelete(rpcResponse.requestId)
    }

    private fun handleResponse(rpcResponse: RpcResponse, action: Action) {
        Timber.v("handleResponse")
        // Both flags are written on every handled reply, success or failure; a failure with any
        // other error type still sets both to true.
        updateWidgetsAcceptance(rpcResponse)
        updateTosAcceptance(rpcResponse)
        if (rpcResponse.isSuccess) {
            try {
                // Lookup uses the action's exact runtime class, so a subclass of a mapped action
                // gets Unit.
                val clazz = responseMapper[action::class]
                when(clazz){
                    null -> action.callback.onSuccess(Unit)
                    else -> action.callback.onSuccess(gson.fromJson(rpcResponse.resultAsString, clazz.javaObjectType))
                }
            } catch (e: Exception) {
                // Gson exceptions and any exception thrown by onSuccess itself both end up here as
                // a ParsingError.
                action.callback.onFailure(ParsingError("Failed to parse result"))
            }
        } else {
            action.callback.onFailure(rpcResponse.error)
        }
    }

    private fun updateTosAcceptance(rpcResponse: RpcResponse): Boolean = hcRepository.setToSAccepted(!isTosError(rpcResponse))

    private fun isTosError(rpcResponse: RpcResponse) = !rpcResponse.isSuccess && rpcResponse.error is TosNotAcceptedError

    private fun updateWidgetsAcceptance(rpcResponse: RpcResponse): Boolean = hcRepository.setWidgetUsageAccepted(!isAcceptanceError(rpcResponse))

    private fun isAcceptanceError(rpcResponse: RpcResponse) = !rpcResponse.isSuccess && rpcResponse.error is AcceptanceError
}
