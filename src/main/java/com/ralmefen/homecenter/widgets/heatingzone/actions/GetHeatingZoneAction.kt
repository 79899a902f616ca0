/*
 * Describes a "getHeatingZone" bridge call that asks for a single zone and carries the caller's
 * callback with it.
 */
package com.ralmefen.homecenter.widgets.heatingzone.actions

import com.ralmefen.homecenter.bridge.Action
import com.ralmefen.homecenter.bridge.AsyncCallback
import com.ralmefen.homecenter.errors.TranslatedError
import com.google.gson.JsonArray

internal class GetHeatingZoneAction(private val zoneId: Int, override val callback: AsyncCallback<Any, TranslatedError>) : Action {

    override val method = "getHeatingZone"

    /**
     * The zone id is the only positional parameter, so zone 5 gives [5].
     */
    override fun buildParams(): JsonArray = JsonArray().apply {
        add(zoneId)
    }
}
