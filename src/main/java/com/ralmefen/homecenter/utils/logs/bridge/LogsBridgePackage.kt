package com.ralmefen.homecenter.utils.logs.bridge

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Registers the logs bridge module with React Native; it has no views.
 */
class LogsBridgePackage : ReactPackage {

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()

    /**
     * A new LogsBridge for each call, bound to the context React Native passes in.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> = listOf(LogsBridge(reactContext))
}
