/*
 * Exposes an MJPEG stream view to React Native as "RCTMjpegView". Props from JavaScript are stored
 * on the manager itself rather than on each view. Command 1 hands the stored url, headers,
 * rotation and timeout to the view that received it, and command 2 stops that view. A view reports
 * an error through its own wrapper, which records the view's id and then calls one shared
 * callback. That callback emits an "onError" direct event to JavaScript for that id, using the
 * stored React context.
 */
package com.ralmefen.homecenter.nativeComponents.mjpeg

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.ralmefen.homecenter.helpers.toStringMap
import com.ralmefen.mjpegview.MjpegViewForReact
import com.ralmefen.mjpegview.MjpegViewForReactOnErrorCallback

import org.koin.core.component.KoinComponent

import timber.log.Timber

class MjpegViewManager : SimpleViewManager<MjpegViewForReact>(), KoinComponent {

    /**
     * Set from each created view; the context of the most recently created view is the one used to
     * emit events.
     */
    private var context: ReactContext? = null
    /**
     * Both lateinit fields must be set by their props before a start command arrives, otherwise
     * reading them throws.
     */
    private lateinit var url: String
    private lateinit var headers: ReadableMap
    private var streamRotation: Float = 0f
    /**
     * Handed to the view on START, for connecting and for each read; a null prop falls back to 10
     * seconds.
     */
    private var timeoutInSeconds: Int = 10
    /**
     * Holds the id of the last view that got a command, or of the view whose error is being reported.
     */
    private var id: Int? = null

    override fun createViewInstance(reactContext: ThemedReactContext): MjpegViewForReact {
        val mjpegViewForReact = MjpegViewForReact(reactContext)
        // The error callback is shared, so each view first names itself as the one reporting.
        mjpegViewForReact.callback = object : MjpegViewForReactOnErrorCallback {
            override fun onError() {
                id = mjpegViewForReact.id
                callback.onError()
            }
        }
        context = mjpegViewForReact.context as ReactContext
        return mjpegViewForReact
    }

    override fun getName(): String = "RCTMjpegView"

    @ReactProp(name = "url")
    fun setUrl(view: MjpegViewForReact, url: String) {
        Timber.tag("MJPEG NATIVE").v("setUrl: %s", url)
        this.url = url
    }

    @ReactProp(name = "headers")
    fun setHeaders(view: MjpegViewForReact, headers: ReadableMap) {
        Timber.tag("MJPEG NATIVE").v("setHeaders: %s", headers)
        this.headers = headers
    }

    @ReactProp(name = "timeoutInSeconds")
    fun setTimeoutInSeconds(view: MjpegViewForReact, timeout: Int?) {
        Timber.tag("MJPEG NATIVE").v("setTimeoutInSeconds: %d", timeout)
        this.timeoutInSeconds = timeout ?: 10
    }

    @ReactProp(name = "streamRotation", defaultFloat = 0f)
    fun setStreamRotation(view: MjpegViewForReact, rotation: Float) {
        Timber.tag("MJPEG NATIVE").v("setStreamRotation: %s", rotation)
        this.streamRotation = rotation
    }

    override fun receiveCommand(view: MjpegViewForReact, commandId: Int, args: ReadableArray?) {
        super.receiveCommand(view, commandId, args)
        // Recorded before dispatch so that a later error event can be tagged with this view's id.
        id = view.id
        // 1 = start, 2 = stop
        when (commandId) {
            1 -> {
                Timber.tag("MJPEG NATIVE").v("receiveCommand: START")
                // Headers are flattened to strings here, so a non-string prop value reaches the
                // view in its toString form.
                view.start(url, headers.toStringMap(), streamRotation, timeoutInSeconds)
            }
            2 -> {
                Timber.tag("MJPEG NATIVE").v("receiveCommand STOP")
                view.stop()
            }
            else -> {
                Timber.tag("MJPEG NATIVE").v("receiveCommand: UNKNOWN")
            }
        }
    }

    override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any>? {
        // Registers "onError" as a direct event whose JavaScript prop name is also onError,
        // matching the event name that receiveEvent uses below.
        return MapBuilder.of(
                "onError",
                MapBuilder.of("registrationName", "onError")
        )
    }

    private val callback = object : MjpegViewForReactOnErrorCallback {
        // Every failure is reported as CONNECTION_TIMEOUT, to the view that reported it.
        override fun onError() {
            val event = Arguments.createMap()
            event.putString("error", "CONNECTION_TIMEOUT")
            Timber.tag("MJPEG").v("sending event to react " + id)
            // Nothing is sent until a view has been created and has set the context; a null id
            // falls back to 0.
            context?.getJSModule(RCTEventEmitter::class.java)
                    ?.receiveEvent(id ?: 0, "onError", event)
        }
    }
}
