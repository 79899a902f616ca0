/*
 * Android application entry point that wires the React Native host and the app-wide services.
 * Construction installs the RxJava hooks. onCreate then plants the Timber trees, starts Koin with
 * four modules and initialises SoLoader, in that order. The React host gives React Native a fixed
 * list of native packages, including the app's own bridge packages whose modules resolve their
 * dependencies from Koin, so Koin must be running before any of them inject. When the process is
 * LeakCanary's analyzer process, onCreate stops before any of this setup.
 */
package com.ralmefen.homecenter

import android.content.Context
import android.os.Looper
import android.util.Log

import androidx.multidex.MultiDexApplication

import com.BV.LinearGradient.LinearGradientPackage
import com.airbnb.android.react.lottie.LottiePackage
import com.azendoo.reactnativesnackbar.SnackbarPackage
import com.brentvatne.react.ReactVideoPackage
import com.dieam.reactnativepushnotification.ReactNativePushNotificationPackage
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.shell.MainReactPackage
import com.facebook.soloader.SoLoader
import com.ralmefen.homecenter.bridge.BackgroundTaskBridgePackage
import com.ralmefen.homecenter.di.appScopeModule
import com.ralmefen.homecenter.di.geofencingModuleExpectations
import com.ralmefen.homecenter.geofencing.bridge.GeofencingBridgePackage
import com.ralmefen.homecenter.geofencing.di.geofencingAppScopeModule
import com.ralmefen.homecenter.nativeComponents.mjpeg.MjpegViewPackage
import com.ralmefen.homecenter.notifications.NotificationsBridgePackage
import com.ralmefen.homecenter.persistence.di.persistenceAppScopeModule
import com.ralmefen.homecenter.splashscreen.SplashScreenPackage
import com.ralmefen.homecenter.utils.logs.FileLoggingTree
import com.ralmefen.homecenter.utils.logs.bridge.LogsBridgePackage
import com.ralmefen.homecenter.widgets.bridge.WidgetsBridgePackage
import com.horcrux.svg.SvgPackage
import com.kevinresol.react_native_default_preference.RNDefaultPreferencePackage
import com.learnium.RNDeviceInfo.RNDeviceInfo
import com.mkuczera.RNReactNativeHapticFeedbackPackage
import com.oblador.keychain.KeychainPackage
import com.reactnativecommunity.asyncstorage.AsyncStoragePackage
import com.reactnativecommunity.netinfo.NetInfoPackage
import com.reactnativecommunity.rnpermissions.RNPermissionsPackage
import com.reactnativecommunity.slider.ReactSliderPackage
import com.reactnativecommunity.webview.RNCWebViewPackage
import com.rnfingerprint.FingerprintAuthPackage
import com.rnfs.RNFSPackage
import com.squareup.leakcanary.LeakCanary
import com.swmansion.gesturehandler.react.RNGestureHandlerPackage
import com.swmansion.reanimated.ReanimatedPackage
import com.swmansion.rnscreens.RNScreensPackage
import com.th3rdwave.safeareacontext.SafeAreaContextPackage

import io.invertase.firebase.analytics.ReactNativeFirebaseAnalyticsPackage
import io.invertase.firebase.app.ReactNativeFirebaseAppPackage
import io.invertase.firebase.crashlytics.ReactNativeFirebaseCrashlyticsPackage
import io.reactivex.android.plugins.RxAndroidPlugins
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.internal.functions.Functions
import io.reactivex.plugins.RxJavaPlugins

import me.listenzz.modal.TranslucentModalReactPackage

import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin

import timber.log.Timber

class MainApplication : MultiDexApplication(), ReactApplication {

    /**
     * Runs during construction, before onCreate, so both Rx hooks are in place before any Rx code
     * in the app runs.
     */
    init {
        // Errors that RxJava cannot deliver to a subscriber go to this global handler; the empty
        // consumer discards them instead of passing them to the default handler, which crashes the
        // thread.
        RxJavaPlugins.setErrorHandler(Functions.emptyConsumer())
        // The true flag makes the main-thread scheduler post asynchronous messages on the main
        // looper, so they are not held back by sync barriers.
        RxAndroidPlugins.setInitMainThreadSchedulerHandler { AndroidSchedulers.from(Looper.getMainLooper(), true) }
    }

    /**
     * Created once per application and returned by getReactNativeHost; React Native builds its
     * instance manager from it.
     */
    private val reactNativeHost = object : ReactNativeHost(this) {
        override fun getUseDeveloperSupport(): Boolean {
            // With developer support off, React Native loads the JS bundle packaged with the app
            // rather than one from a development server.
            return false
        }

        override fun getPackages(): List<ReactPackage> {
            // Each call creates new package instances. MainReactPackage supplies the core modules,
            // and the rest add third-party and app modules that JS reaches by their registered
            // names.
            return listOf(MainReactPackage(), RNGestureHandlerPackage(), ReanimatedPackage(),
                    RNScreensPackage(), NetInfoPackage(),
                    FingerprintAuthPackage(), AsyncStoragePackage(), RNDefaultPreferencePackage(),
                    ReactVideoPackage(), RNDeviceInfo(), ReactNativePushNotificationPackage(),
                    LottiePackage(), KeychainPackage(), RNReactNativeHapticFeedbackPackage(),
                    RNFSPackage(), SvgPackage(), LinearGradientPackage(), SnackbarPackage(),
                    TranslucentModalReactPackage(), SplashScreenPackage(), ReactSliderPackage(),
                    RNPermissionsPackage(), RNCWebViewPackage(), SafeAreaContextPackage(),
                    ReactNativeFirebaseAppPackage(), ReactNativeFirebaseAnalyticsPackage(), ReactNativeFirebaseCrashlyticsPackage(),
                    BackgroundTaskBridgePackage(), WidgetsBridgePackage(),
                    MjpegViewPackage(), NotificationsBridgePackage(), GeofencingBridgePackage(), LogsBridgePackage())
        }

        override fun getJSMainModuleName(): String {
            return "index"
        }
    }

    override fun getReactNativeHost(): ReactNativeHost {
        return reactNativeHost
    }

    override fun onCreate() {
        super.onCreate()
        // LeakCanary runs its heap analysis in a separate process of this application; returning
        // here keeps that process from doing the logging, Koin and native-library setup.
        if (LeakCanary.isInAnalyzerProcess(this)) {
            return
        }
        LeakCanary.install(this)

        setupLogs()
        // Koin starts before SoLoader and before React creates any native module, because bridge
        // modules such as BackgroundTaskBridge resolve their injected fields from these modules on
        // first use.
        startKoin {
            androidContext(this@MainApplication)
            modules(listOf(appScopeModule, geofencingAppScopeModule, geofencingModuleExpectations, persistenceAppScopeModule))
        }
        // Loads React Native's native libraries; false means the app does not use the exopackage
        // layout.
        SoLoader.init(this, false)
        initializeFlipper(this)
    }

    private fun setupLogs() {
        Log.v("LOGS", "setup logs")
        // Release logging depends on this build flag. File logging needs its own flag as well, so
        // it is never enabled on its own.
        if (BuildConfig.LOGS_ON_RELEASE_ENABLED) {
            Timber.plant(Timber.DebugTree())

            if (BuildConfig.FILE_LOGS_ENABLED) {
                Timber.plant(FileLoggingTree(this))
                // Writes one verbose entry right after the file tree is planted.
                Timber.tag("Robin").v("LOG ")
            }
        }
    }

    private fun initializeFlipper(context: Context) {
    }
}
