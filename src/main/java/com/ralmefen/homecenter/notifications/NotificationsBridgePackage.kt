/*
 * Registers NotificationsBridgeModule with React Native, building a new module for the given
 * context each time native modules are requested; the package supplies no view managers.
 */
package com.ralmefen.homecenter.notifications

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

import org.koin.core.component.KoinComponent

class NotificationsBridgePackage : ReactPackage, KoinComponent {

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
        return emptyList()
    }

    override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> {
        return mutableListOf(NotificationsBridgeModule(reactContext))
    }
}
