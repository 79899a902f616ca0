/*
 * Registers BackgroundTaskBridge with React Native and adds no view managers. Each React context
 * that asks for modules gets a new BackgroundTaskBridge built on that context.
 */
package com.ralmefen.homecenter.bridge

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

import org.koin.core.component.KoinComponent

class BackgroundTaskBridgePackage : ReactPackage, KoinComponent {

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
        return emptyList()
    }

    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        return listOf(BackgroundTaskBridge(reactContext))
    }

}
