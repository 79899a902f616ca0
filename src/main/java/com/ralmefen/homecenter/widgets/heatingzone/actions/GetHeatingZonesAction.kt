/*
 * Describes a "getHeatingZones" bridge call covering every zone. It takes no arguments, so its
 * params are always an empty JSON array.
 */
package com.ralmefen.homecenter.widgets.heatingzone.actions

import com.ralmefen.homecenter.bridge.Action
import com.ralmefen.homecenter.bridge.AsyncCallback
import com.ralmefen.homecenter.errors.TranslatedError
import com.google.gson.JsonArray

internal class GetHeatingZonesAction(override val callback: AsyncCallback<Any, TranslatedError>) : Action {

    override val method = "getHeatingZones"

    override fun buildParams() = JsonArray()
}
