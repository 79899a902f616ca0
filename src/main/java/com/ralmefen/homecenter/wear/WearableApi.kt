/*
 * Contract for sending messages and scene images to the wearable, with a readiness flag.
 */
package com.ralmefen.homecenter.wear

import com.ralmefen.homecenter.wearcommons.model.GetSceneData

interface WearableApi {

    val isInitialized: Boolean

    fun sendMessage(path: String, text: String)
    fun getSceneImage(body: String, getSceneData: GetSceneData)
}
