/*
 * Describes a "turnOffManual" bridge call for one zone and carries the caller's callback with it.
 */
package com.ralmefen.homecenter.widgets.heatingzone.actions

import com.ralmefen.homecenter.bridge.Action
import com.ralmefen.homecenter.bridge.AsyncCallback
import com.ralmefen.homecenter.errors.TranslatedError
import com.google.gson.JsonArray

internal class TurnOffManualAction(private val zoneId: Int, override val callback: AsyncCallback<Any, TranslatedError>) : Action {

    override val method = "turnOffManual"

    /**
     * The zone id is the only parameter, so zone 7 gives [7].
     */
    override fun buildParams(): JsonArray = JsonArray().apply {
        add(zoneId)
    }
}
