/*
 * Delivers each request by packing its JSON into Intent extras and starting HcBridgeTask as a
 * service, then holding a wake lock through HeadlessJsTaskService.
 */
package com.ralmefen.homecenter.bridge

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import com.facebook.react.HeadlessJsTaskService
import com.google.gson.JsonObject
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import timber.log.Timber

class RpcIntentCommunication : RpcCommunication, KoinComponent {

    private val context: Context by inject()

    override fun sendRequest(request: JsonObject) {
        Timber.v("Sending request:\n$request")
        val myIntent = Intent(context, HcBridgeTask::class.java)
        val bundle = Bundle()
        bundle.putString("body", request.toString())
        // Requires a "source" property, which buildRpcRequest always adds; without it this line
        // throws.
        bundle.putString("source", request["source"].asString)
        myIntent.putExtras(bundle)
        startService(myIntent)
        HeadlessJsTaskService.acquireWakeLockNow(context)
    }

    private fun startService(serviceIntent: Intent) {
        // From Android O on, a service started while the app is in the background must go through
        // startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent)
        } else {
            context.startService(serviceIntent)
        }
    }
}
