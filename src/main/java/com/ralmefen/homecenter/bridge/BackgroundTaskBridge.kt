/*
 * React Native module that JS finds under the name "BackgroundTaskBridge". It forwards each
 * response string from handleJsResponse to the JsResponseHandler, which is resolved from Koin on
 * first use, so Koin must already be started.
 */
package com.ralmefen.homecenter.bridge

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class BackgroundTaskBridge(reactContext: ReactApplicationContext) :
        ReactContextBaseJavaModule(reactContext), KoinComponent {

    private val jsResponseHandler: JsResponseHandler by inject()

    override fun getName(): String {
        return "BackgroundTaskBridge"
    }

    @ReactMethod
    fun handleJsResponse(response: String) {
        jsResponseHandler.processResponse(response)
    }

}
