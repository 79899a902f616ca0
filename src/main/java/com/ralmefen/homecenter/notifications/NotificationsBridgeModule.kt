/*
 * Exposes one JavaScript-callable method under the module name "AndroidNotificationsBridge". It
 * logs the incoming notification JSON and passes it, together with the application context, to a
 * PushReceiver that Koin injects lazily on first use.
 */
package com.ralmefen.homecenter.notifications

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

import timber.log.Timber

class NotificationsBridgeModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext), KoinComponent {

    private val pushReceiver: PushReceiver by inject()

    @ReactMethod
    fun handleNewInteractiveNotification(notificationJson: String) {
        Timber.tag("PUSH_NATIVE").v("handleNewInteractiveNotification \n %s", notificationJson)
        pushReceiver.handleNewInteractiveNotification(reactApplicationContext, notificationJson)
    }

    override fun getName(): String {
        return "AndroidNotificationsBridge"
    }
}
