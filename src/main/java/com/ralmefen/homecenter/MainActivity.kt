package com.ralmefen.homecenter

import android.os.Bundle

import com.facebook.react.ReactActivity
import com.ralmefen.homecenter.splashscreen.SplashScreen

/**
 * The app's React Native screen; the splash dialog covers it until JS calls SplashScreen.hide().
 */
class MainActivity : ReactActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Shown before super.onCreate, which starts the React Native app, so the app's first
        // frames stay covered.
        SplashScreen.show(this)
        super.onCreate(savedInstanceState)
    }

    // Name of the root component that the JS bundle registers.
    override fun getMainComponentName(): String = "HomeCenter"
}
