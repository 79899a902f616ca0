/*
 * Describes the bridge request that runs one scene: method runScene with a one-element parameter
 * array holding sceneId, answered through the given callback.
 */
package com.ralmefen.homecenter.widgets.scene.actions

import com.ralmefen.homecenter.bridge.Action
import com.ralmefen.homecenter.bridge.AsyncCallback
import com.ralmefen.homecenter.errors.TranslatedError
import com.google.gson.JsonArray

class RunSceneAction(private val sceneId: Int, override val callback: AsyncCallback<Any, TranslatedError>) : Action {
    override val method: String = "runScene"
    override fun buildParams(): JsonArray {
        return JsonArray().apply { add(sceneId) }
    }
}
