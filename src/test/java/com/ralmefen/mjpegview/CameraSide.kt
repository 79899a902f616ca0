package com.ralmefen.mjpegview

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.graphics.Rect
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.queue.MessageQueueThread
import com.facebook.react.bridge.queue.ReactQueueConfiguration
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.ralmefen.homecenter.nativeComponents.mjpeg.MjpegViewManager
import org.robolectric.Robolectric
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSurfaceView
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/**
 * Robolectric's SurfaceView hands out a holder whose lockCanvas() returns null and which never tells its callbacks
 * that a surface exists. Where a test needs the picture that MjpegView's thread draws, this shadow gives the view
 * [BitmapSurface] instead, standing for the device's surface.
 */
@Implements(SurfaceView::class)
class ShadowBitmapSurfaceView : ShadowSurfaceView() {
    /**
     * One surface per shadowed SurfaceView, so each view's frames are counted apart.
     */
    val surface = BitmapSurface()
    @Implementation override fun getHolder(): SurfaceHolder = surface
}

/** A surface backed by a bitmap: lockCanvas() draws on it, each unlockCanvasAndPost() is counted and keeps a copy. */
class BitmapSurface : SurfaceHolder {
    /**
     * Callbacks may be added or removed while create() iterates. A copy-on-write list does not
     * throw ConcurrentModificationException in that case.
     */
    private val callbacks = CopyOnWriteArrayList<SurfaceHolder.Callback>()
    private var bitmap: Bitmap? = null
    /**
     * posts is counted atomically, and lastPost is volatile, because MjpegView draws from its own
     * thread while the test reads both.
     */
    val posts = AtomicInteger()
    @Volatile var lastPost: Bitmap? = null

    /** What Android does once the view's window shows it. */
    fun create(width: Int, height: Int) {
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // Callbacks registered before create() get surfaceCreated followed by surfaceChanged, in
        // that order. Callbacks added later get neither.
        callbacks.forEach { it.surfaceCreated(this); it.surfaceChanged(this, PixelFormat.OPAQUE, width, height) }
    }

    /**
     * Returns null until create() has run, so drawing before the surface exists gets no canvas.
     */
    override fun lockCanvas(): Canvas? = bitmap?.let { Canvas(it) }
    override fun lockCanvas(dirty: Rect?): Canvas? = lockCanvas()
    override fun unlockCanvasAndPost(canvas: Canvas) {
        // Requires create() to have run. The copy keeps this frame intact when later frames are
        // drawn on the same bitmap.
        lastPost = bitmap!!.copy(Bitmap.Config.ARGB_8888, false)
        posts.incrementAndGet()
    }
    override fun addCallback(callback: SurfaceHolder.Callback) { callbacks.add(callback) }
    override fun removeCallback(callback: SurfaceHolder.Callback) { callbacks.remove(callback) }
    override fun isCreating() = false
    @Deprecated("as SurfaceHolder") override fun setType(type: Int) {}
    override fun setFixedSize(width: Int, height: Int) {}
    override fun setSizeFromLayout() {}
    override fun setFormat(format: Int) {}
    override fun setKeepScreenOn(screenOn: Boolean) {}
    override fun getSurface(): Surface? = null
    /**
     * The frame is 0x0 until create() has run.
     */
    override fun getSurfaceFrame() = Rect(0, 0, bitmap?.width ?: 0, bitmap?.height ?: 0)
}

/**
 * React Native's instance, as far as a view manager's context reaches it: the JS module RCTEventEmitter, whose
 * events are kept in [events] (view id, event name, event map) instead of going to JS.
 */
class EventEmitterStandIn {
    val events = CopyOnWriteArrayList<Triple<Int, String, WritableMap?>>()

    /**
     * A Proxy returning null from a method with a primitive return type throws
     * NullPointerException. That is why boolean methods default to false. Methods returning other
     * primitives must be given an answer.
     */
    private fun <T> stub(type: Class<T>, answer: (String, Array<Any?>) -> Any? = { _, _ -> null }): T =
        type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            answer(method.name, args ?: emptyArray()) ?: if (method.returnType == Boolean::class.javaPrimitiveType) false else null
        })

    private val emitter = stub(RCTEventEmitter::class.java) { name, args ->
        if (name == "receiveEvent") events.add(Triple(args[0] as Int, args[1] as String, args[2] as WritableMap?))
        null
    }
    private val queue = stub(MessageQueueThread::class.java)
    /**
     * Every method of the queue configuration returns the same inert queue.
     */
    private val queues = stub(ReactQueueConfiguration::class.java) { _, _ -> queue }

    /**
     * getJSModule returns the emitter whatever module class is asked for.
     */
    fun attachTo(context: ReactApplicationContext) = context.initializeWithInstance(stub(CatalystInstance::class.java) { name, _ ->
        when (name) { "getReactQueueConfiguration" -> queues; "getJSModule" -> emitter; else -> null }
    })
}

/**
 * React Native's part for RCTMjpegView: makes view 21 through [manager] with the props JS gives, puts it in an
 * activity's window (as a React root view is) and sends command 1 (start).
 */
class ReactNativeSide(private val app: Application) {
    val js = EventEmitterStandIn()
    val manager = MjpegViewManager()

    /**
     * timeout is passed as timeoutInSeconds.
     */
    fun open(url: String, timeout: Int = 5): MjpegViewForReact {
        val reactContext = ReactApplicationContext(app).also { js.attachTo(it) }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val props = JavaOnlyMap.of("url", url, "headers", JavaOnlyMap.of("Authorization", "Basic Y2FtOjEyMzQ="),
            "streamRotation", 90.0, "timeoutInSeconds", timeout)
        val view = manager.createView(21, ThemedReactContext(reactContext, activity), ReactStylesDiffMap(props), null, null)
        // Attaching the view to the activity's window is what the view needs before it can get a
        // surface.
        activity.setContentView(view)
        manager.receiveCommand(view, 1, null)
        return view
    }

    fun stop(view: MjpegViewForReact) = manager.receiveCommand(view, 2, null)

    /** The surface that ShadowBitmapSurfaceView gave the view's MjpegView. */
    fun surface(view: MjpegViewForReact): BitmapSurface = Shadow.extract<ShadowBitmapSurfaceView>(view.getChildAt(0)).surface

    /** What the manager's error callback ends in, each time the view reports an error. */
    fun errorsOf(view: MjpegViewForReact) = CopyOnWriteArrayList<Throwable?>().also { errors ->
        val managers = view.callback!!
        view.callback = object : MjpegViewForReactOnErrorCallback {
            override fun onError() { errors.add(runCatching { managers.onError() }.exceptionOrNull()) }
        }
    }
}
