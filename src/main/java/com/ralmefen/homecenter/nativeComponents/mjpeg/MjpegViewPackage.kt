/*
 * Registers a new MjpegViewManager with React Native as this package's only view manager; the
 * package provides no native modules.
 */
package com.ralmefen.homecenter.nativeComponents.mjpeg

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class MjpegViewPackage : ReactPackage {

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
    return listOf(MjpegViewManager())
  }

  override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> = mutableListOf()
}
