/*
 * Callback that receives the body and path of each message from the wearable.
 */
package com.ralmefen.homecenter.wear

interface WearableListener {

    fun onMessageReceived(message: String, path: String)
}
