/*
 * Defines the bridge action named checkWearPermission, which sends no parameters and reports
 * success or a translated error through the callback.
 */
package com.ralmefen.homecenter.wear.actions

import com.ralmefen.homecenter.bridge.Action
import com.ralmefen.homecenter.bridge.AsyncCallback
import com.ralmefen.homecenter.errors.TranslatedError
import com.google.gson.JsonArray

class CheckWearPermissionAction(override val callback: AsyncCallback<Any, TranslatedError>) : Action {
    override val method: String = "checkWearPermission"

    override fun buildParams(): JsonArray {
        return JsonArray()
    }
}
