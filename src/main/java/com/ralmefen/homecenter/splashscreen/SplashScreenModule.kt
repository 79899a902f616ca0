/*
 * Exposes SplashScreen.hide to React Native JavaScript through a native module registered under
 * the name "SplashScreen".
 */
package com.ralmefen.homecenter.splashscreen

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class SplashScreenModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    override fun getName() = "SplashScreen"

    @ReactMethod
    fun hide() {
        SplashScreen.hide()
    }
}
