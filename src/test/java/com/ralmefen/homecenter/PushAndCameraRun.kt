/*
 * Runs on the app started by AppTest, so Koin and the Js helper are available, and prints results
 * rather than asserting. The push part posts notifications through NotificationsBridgeModule,
 * reads them back from Robolectric's shadow NotificationManager, presses their action intents and
 * plays the JS reply with Js. The camera parts serve generated frames from MjpegServer on
 * loopback, open the view through ReactNativeSide and use waitFor to pump the main looper while
 * stream threads post back. Failing streams are observed through the errors list the view reports.
 */
package com.ralmefen.homecenter

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.widget.FrameLayout
import com.facebook.react.bridge.ReactApplicationContext
import com.ralmefen.homecenter.notifications.NotificationsBridgeModule
import com.ralmefen.homecenter.notifications.PushBroadcastReceiver
import com.ralmefen.mjpegview.MjpegServer
import com.ralmefen.mjpegview.MjpegView
import com.ralmefen.mjpegview.ReactNativeSide
import com.ralmefen.mjpegview.ShadowBitmapSurfaceView
import com.ralmefen.mjpegview.jpegFrame
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * Runs the interactive push notifications and the camera view on input made here and prints what comes back: two
 * pushes, both buttons, a delete (the first posted notification drawn to target/shots/push_notification.png); a camera
 * on 127.0.0.1 streaming frames made here, played, drawn (target/shots/camera_frame.png) and stopped, one that breaks,
 * one that is refused, one that never answers; and what Robolectric's own SurfaceView does. Not in the default test
 * run: mvn -q test -Dtest=PushAndCameraRun
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PushAndCameraRun : AppTest() {
    private val manager get() = app.getSystemService(NotificationManager::class.java)
    /**
     * Runs queued main-looper work, so a pressed action's receiver and its notification update
     * finish before the next print.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Prints "none" when nothing is posted under that id, and "none" for buttons when the
     * notification has no actions.
     */
    private fun show(id: Int) = println("  notification $id: " + (shadowOf(manager).getNotification(id)?.let {
        "channel ${it.channelId}, title \"${it.extras.getString(Notification.EXTRA_TITLE)}\", text \"${it.extras.getCharSequence(Notification.EXTRA_TEXT)}\", " +
            "buttons ${it.actions?.map { a -> a.title } ?: "none"}, progress ${it.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE)}"
    } ?: "none"))

    /**
     * button is an index into the notification's actions; a missing notification or index throws
     * here.
     */
    private fun press(id: Int, button: Int) {
        val action = shadowOf(manager).getNotification(id).actions[button]
        println("Press \"${action.title}\" on $id")
        action.actionIntent.send()
        idle()
    }

    /**
     * Shows the text of the most recent toast, so each reply's toast is read right after it.
     */
    private fun toast() = println("  toast: \"${ShadowToast.getTextOfLatestToast()}\"")

    @Test fun pushes() {
        val bridge = NotificationsBridgeModule(ReactApplicationContext(app))
        // The two pushes differ in category, and only push 7 carries an action field.
        val pushes = listOf("""{"id":7,"title":"Garage","from":"HC-1","body":"The garage door is open. Close it?","category":"YES_NO","action":"Show"}""",
            """{"id":8,"title":"Evening","from":"HC-2","body":"Run the scene Evening?","category":"RUN_CANCEL"}""")
        for (push in pushes) {
            println("JS: AndroidNotificationsBridge.handleNewInteractiveNotification($push)")
            bridge.handleNewInteractiveNotification(push)
        }
        show(7); show(8)
        val n = shadowOf(manager).getNotification(7)
        // Rebuilds a Builder from the posted notification so its layout can be inflated; the plain
        // content view is used when there is no big one.
        val builder = Notification.Builder.recoverBuilder(app, n)
        (builder.createBigContentView() ?: builder.createContentView()).apply(app, FrameLayout(app)).shot("push_notification", 720, 300)
        println("  drawn: target/shots/push_notification.png")

        press(8, 0); show(8)
        // The press sends a request through HcBridgeTask; it is read and answered with a success
        // under the same id.
        println("  to JS: ${Js.nextRequest().also { Js.reply("""{"id":${it["id"]},"result":true}""") }}")
        println("JS replies success"); show(8); toast()
        // Posts push 8 again so the second press, answered with a failure, acts on a newly posted
        // notification.
        bridge.handleNewInteractiveNotification(pushes[1])
        press(8, 0)
        // Js.fail reads the next request, answers it with that error code and message, and returns
        // the request for printing.
        println("  to JS: ${Js.fail("CONNECTION_FAILURE", "No connection with the Home Center")}")
        println("JS replies CONNECTION_FAILURE"); show(8); toast()
        press(7, 1); show(7)
        println("Broadcast without extras to PushBroadcastReceiver")
        // The intent carries only the action string, so the receiver has no notification id to act
        // on.
        PushBroadcastReceiver().onReceive(app, Intent(app, PushBroadcastReceiver::class.java).setAction("ACTION_POSITIVE"))
        // Peeks without removing, so it shows whether the receiver started a service.
        show(8); println("  started services: ${shadowOf(app).peekNextStartedService()}")
        println("JS: handleNewInteractiveNotification({\"id\":8,\"action\":\"Delete\"})")
        bridge.handleNewInteractiveNotification("""{"id":8,"action":"Delete"}""")
        show(8)
    }

    /**
     * Uses Robolectric's plain SurfaceView shadow to show what happens without a drawable surface.
     */
    @Test fun robolectricsOwnSurface() {
        MjpegServer((0..5).map { jpegFrame(it) }).use { server ->
            val rn = ReactNativeSide(app)
            val view = rn.open(server.url)
            val errors = rn.errorsOf(view)
            // The shadow's fake holder records the callbacks MjpegView registers, so the test can
            // call them itself.
            val holder = (shadowOf(view.getChildAt(0) as MjpegView) as ShadowSurfaceView).fakeSurfaceHolder
            waitFor { server.requests.isNotEmpty() }
            // Gives the stream thread time to read before the state is printed.
            Thread.sleep(500); idle()
            println("Robolectric's SurfaceView: holder ${holder.javaClass.simpleName}, lockCanvas() = ${holder.lockCanvas()}, " +
                "surfaceCreated called by Robolectric: no, frames sent ${server.sent}, errors ${errors.size}")
            // Calls surfaceCreated and then surfaceChanged at 640x480 on every registered
            // callback.
            holder.callbacks.forEach { it.surfaceCreated(holder); it.surfaceChanged(holder, 0, 640, 480) }
            waitFor { errors.isNotEmpty() }
            println("  after the run calls surfaceCreated: the first frame is read, lockCanvas() gives null, so the healthy stream " +
                "ends in ${errors.size} error report; MjpegView ${if (view.getChildAt(0).visibility == 8) "GONE" else "visible"}")
        }
    }

    /**
     * ShadowBitmapSurfaceView lets frames drawn to the surface be counted and kept as bitmaps.
     */
    @Test @Config(shadows = [ShadowBitmapSurfaceView::class]) fun camera() {
        val rn = ReactNativeSide(app)
        MjpegServer((0..11).map { jpegFrame(it) }).use { server ->
            println("Camera at ${server.url}; RCTMjpegView 21: url, headers {Authorization}, streamRotation 90, timeoutInSeconds 5; command 1")
            val view = rn.open(server.url)
            waitFor { server.requests.isNotEmpty() }
            println("  request: ${server.requests[0].take(2)}")
            rn.surface(view).create(640, 480)
            // Waits for at least eight posted pictures, so the frame kept below comes from a
            // stream that is running.
            waitFor { rn.surface(view).posts.get() >= 8 }
            println("  frames sent ${server.sent}, pictures posted to the surface ${rn.surface(view).posts.get()} (the first 4 only counted, cleared); each frame shows its number")
            val frame = rn.surface(view).lastPost!!
            File("target/shots").mkdirs()
            File("target/shots/camera_frame.png").outputStream().use { frame.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
            // Prints the pixels near the top-left and top-right corners of the last picture as hex
            // ARGB.
            println("  drawn: target/shots/camera_frame.png; pixel top-left ${Integer.toHexString(frame.getPixel(10, 10))}, top-right ${Integer.toHexString(frame.getPixel(630, 10))}")
            println("Command 2")
            rn.stop(view)
            // Stop counts only once the server sees the connection close.
            waitFor { server.clientGone }
            val posts = rn.surface(view).posts.get()
            // Posts counted over the next 500 ms show whether drawing really ended after the stop.
            Thread.sleep(500)
            println("  camera sees the client gone: ${server.clientGone}; pictures posted in the 500 ms after: ${rn.surface(view).posts.get() - posts}")
        }
        // Opens a view on the given URL and timeout, gives it a surface and times how long the
        // first error report takes.
        fun failing(what: String, url: String, timeout: Int = 5) {
            val view = rn.open(url, timeout)
            val errors = rn.errorsOf(view)
            rn.surface(view).create(640, 480)
            val start = System.currentTimeMillis()
            waitFor { errors.isNotEmpty() }
            // single throws if the view reported more than one error.
            val error = errors.single()
            println("$what: after ${System.currentTimeMillis() - start} ms, ${rn.surface(view).posts.get()} pictures posted, the view reports an error; " +
                "the manager's callback for view 21 stops at ${error?.stackTrace?.first { it.className.startsWith("com.ralmefen") }}: $error")
        }
        MjpegServer((0..5).map { jpegFrame(it) }, breakAfter = 7).use { failing("Stream that breaks in frame 8", it.url) }
        // Nothing listens on port 1, so the connection is refused.
        failing("Nothing listening on 127.0.0.1:1", "http://127.0.0.1:1/video.mjpg")
        // Binding to port 0 picks a free loopback port; the socket never accepts or writes, so
        // only the one-second timeout ends the wait.
        java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { failing("Camera that never answers, timeoutInSeconds 1", "http://127.0.0.1:${it.localPort}/", 1) }
        println("  events that reached RCTEventEmitter: ${rn.js.events}")
    }
}
