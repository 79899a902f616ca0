/*
 * React Native module that exposes native logging to JavaScript under its class name, LogsBridge.
 * The log method routes a tagged message through Timber, so every planted tree receives it. The
 * areLogsEnabled method passes the build-time release logging flag back through a callback.
 */
package com.ralmefen.homecenter.utils.logs.bridge

import android.util.Log

import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.ralmefen.homecenter.BuildConfig

import timber.log.Timber

class LogsBridge(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    override fun getName() : String = this::class.java.simpleName

    @ReactMethod
    fun log(tag: String, log: String) {
        Timber.tag(tag).v(log)
    }

    @ReactMethod
    fun areLogsEnabled(callback: Callback) {
        Log.v("LOGS_", "native logs enabled: ${BuildConfig.LOGS_ON_RELEASE_ENABLED}")
        callback.invoke(BuildConfig.LOGS_ON_RELEASE_ENABLED)
    }
}
