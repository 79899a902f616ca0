package com.ralmefen.homecenter

import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.TurboReactPackage
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.ReactChoreographer
import com.facebook.soloader.SoLoader
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

/**
 * Starts the phone app as Android does, then does React Native's part of the start: every package of the host
 * makes its native modules and view managers, and the names JS would see are printed. Not in the default test run:
 * `mvn -q test -Dtest=PhoneStart`.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class PhoneStart {
    /**
     * Has to run before getApplication makes the application, whose onCreate calls SoLoader.init.
     */
    @Before fun noNativeLibraries() = SoLoader.setInTestMode()
    @After fun stop() = stopKoin()

    @Test fun start() {
        val application = RuntimeEnvironment.getApplication()
        // One context serves every package, as a single React instance would.
        val context = ReactApplicationContext(application)
        // As React Native's instance manager does before it makes any module.
        ReactChoreographer.initialize()
        println("Application: ${application.javaClass.name}")
        // getPackages is protected: React Native's own instance manager is its only reader.
        val host = (application as ReactApplication).reactNativeHost
        // getDeclaredMethod finds the method declared on ReactNativeHost. invoke still runs the
        // host subclass's override.
        val packages = ReactNativeHost::class.java.getDeclaredMethod("getPackages").apply { isAccessible = true }.invoke(host) as List<*>
        // Entries that are not a ReactPackage are skipped rather than failing a cast.
        packages.filterIsInstance<ReactPackage>().forEach { reactPackage ->
            val modules = if (reactPackage is TurboReactPackage) {
                // React Native makes these lazily, by the names their package declares.
                reactPackage.reactModuleInfoProvider.reactModuleInfos.keys.map { reactPackage.getModule(it, context)?.name ?: "$it (not made)" }
            } else {
                // Other packages make all their modules at once.
                reactPackage.createNativeModules(context).map { it.name }
            }
            // View managers are asked of every package, TurboReactPackage included.
            val views = reactPackage.createViewManagers(context).map { it.name }
            println("${reactPackage.javaClass.simpleName}: modules $modules, views $views")
        }
    }
}
