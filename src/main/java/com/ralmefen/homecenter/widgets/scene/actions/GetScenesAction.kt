/*
 * Describes the bridge request for the scene list: method getScenes with an empty parameter array,
 * answered through the given callback.
 */
package com.ralmefen.homecenter.widgets.scene.actions

import com.ralmefen.homecenter.bridge.Action
import com.ralmefen.homecenter.bridge.AsyncCallback
import com.ralmefen.homecenter.errors.TranslatedError
import com.google.gson.JsonArray

class GetScenesAction(override val callback: AsyncCallback<Any, TranslatedError>) : Action {
    override val method: String = "getScenes"
    override fun buildParams(): JsonArray = JsonArray()
}
