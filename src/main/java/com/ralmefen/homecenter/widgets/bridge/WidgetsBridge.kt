/*
 * A React Native module lets the JavaScript side push account and consent changes into the native
 * home-screen widgets. Each method logs the call, writes the new value to HcRepository, and then
 * passes the same event to the scene widget view and the heating-zone widget view, in that order.
 * The three dependencies come from Koin, and the same repository and views are shared across every
 * call.
 */
package com.ralmefen.homecenter.widgets.bridge

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.ralmefen.homecenter.hc.HcRepository
import com.ralmefen.homecenter.utils.empty
import com.ralmefen.homecenter.widgets.heatingzone.HeatingZoneWidgetView
import com.ralmefen.homecenter.widgets.scene.SceneWidgetView
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import timber.log.Timber

class WidgetsBridge(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext), KoinComponent {

    /**
     * Koin's `by inject()` is lazy, so each dependency is only looked up on first use, not when
     * React Native builds the module.
     */
    private val sceneWidgetView: SceneWidgetView by inject()
    private val heatingZoneWidgetView: HeatingZoneWidgetView by inject()
    private val hcRepository: HcRepository by inject()

    /**
     * React Native exposes the module to JavaScript under this name, so renaming the class also
     * changes the name the JavaScript side must call.
     */
    override fun getName() = WidgetsBridge::class.java.simpleName

    @ReactMethod
    fun hcChanged(hcSerial: String?, login: String?) {
        Timber.v("NATIVE - hcChanged($hcSerial $login)")
        // Either argument may arrive as null from JavaScript. It is replaced with String.empty()
        // so the repository always gets a non-null value.
        hcRepository.hashAndSaveHcSerial(hcSerial ?: String.empty())
        hcRepository.hashAndSaveLogin(login ?: String.empty())
        sceneWidgetView.hcChanged()
        heatingZoneWidgetView.hcChanged()
    }

    @ReactMethod
    fun tosAccepted() {
        Timber.v("NATIVE - tosAccepted()")
        hcRepository.setToSAccepted(true)
        sceneWidgetView.tosAccepted()
        heatingZoneWidgetView.tosAccepted()
    }

    @ReactMethod
    fun tosAcceptanceRevoke() {
        Timber.v("NATIVE - tosAcceptanceRevoke()")
        // Revoking acceptance stores false rather than clearing the value, and the views are still
        // notified afterwards.
        hcRepository.setToSAccepted(false)
        sceneWidgetView.tosAcceptanceRevoke()
        heatingZoneWidgetView.tosAcceptanceRevoke()
    }

    @ReactMethod
    fun widgetsAccepted() {
        Timber.v("NATIVE - widgetsAccepted()")
        hcRepository.setWidgetUsageAccepted(true)
        sceneWidgetView.widgetsAccepted()
        heatingZoneWidgetView.widgetsAccepted()
    }

    @ReactMethod
    fun widgetsAcceptanceRevoked() {
        Timber.v("NATIVE - widgetsAcceptanceRevoked()")
        hcRepository.setWidgetUsageAccepted(false)
        sceneWidgetView.widgetsAcceptanceRevoked()
        heatingZoneWidgetView.widgetsAcceptanceRevoked()
    }
}
