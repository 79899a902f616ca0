package com.ralmefen.homecenter.nativeComponents.mjpeg

import com.ralmefen.homecenter.AppTest
import com.ralmefen.homecenter.waitFor
import com.ralmefen.mjpegview.MjpegServer
import com.ralmefen.mjpegview.ReactNativeSide
import com.ralmefen.mjpegview.ShadowBitmapSurfaceView
import com.ralmefen.mjpegview.jpegFrame
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.net.InetAddress
import java.net.ServerSocket

/** RCTMjpegView as React Native makes and drives it, on streams from a camera on 127.0.0.1 made here. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowBitmapSurfaceView::class])
class CameraTest : AppTest() {
    private val rn by lazy { ReactNativeSide(app) }

    @Test fun streamIsPlayedFrameAfterFrameRotatedFromTheFifthAndStopCloses() {
        MjpegServer((0..5).map { jpegFrame(it) }).use { server ->
            val view = rn.open(server.url)
            waitFor { server.requests.isNotEmpty() }
            // Every request must carry this Basic Authorization header.
            assertTrue(server.requests[0].contains("Authorization: Basic Y2FtOjEyMzQ="))
            rn.surface(view).create(640, 480)
            // Frames 0..5 give at least 6 posts, which covers the frames from the fifth on.
            waitFor { rn.surface(view).posts.get() >= 6 }
            val frame = rn.surface(view).lastPost!!
            // Rotated by 90 degrees: the frame's white top-left block is now at the top right.
            assertEquals(-1, frame.getPixel(630, 10))
            // Neither white nor transparent, so some other content of the frame is at the top
            // left.
            assertTrue(frame.getPixel(10, 10) != -1 && frame.getPixel(10, 10) != 0)

            rn.stop(view)
            // After the client has left, no further frame may be posted during the next 300 ms.
            waitFor { server.clientGone }
            val posts = rn.surface(view).posts.get()
            Thread.sleep(300)
            assertEquals(posts, rn.surface(view).posts.get())
        }
    }

    @Test fun streamThatBreaksOrDoesNotOpenReportsAnErrorThatNeedsReactNativesNativeMap() {
        fun failing(url: String, timeout: Int = 5): List<Throwable?> {
            val view = rn.open(url, timeout)
            val errors = rn.errorsOf(view)
            rn.surface(view).create(640, 480)
            waitFor { errors.isNotEmpty() }
            return errors
        }
        val broken = MjpegServer((0..5).map { jpegFrame(it) }, breakAfter = 7).use { failing(it.url) }
        // Nothing listens on port 1 of the loopback address, so the connection is refused.
        val refused = failing("http://127.0.0.1:1/video.mjpg")
        // Accepts the connection (the kernel does) but never answers.
        val silent = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { failing("http://127.0.0.1:${it.localPort}/", timeout = 1) }
        for (errors in listOf(broken, refused, silent)) {
            val error = errors.single()!!
            // Reporting an error builds a WritableNativeMap, whose native part is not loaded here.
            // The error that surfaces is therefore this UnsatisfiedLinkError, thrown in the
            // manager's callback, and nothing reaches JS.
            assertEquals(UnsatisfiedLinkError::class.java, error.javaClass)
            assertTrue(error.message!!.contains("WritableNativeMap.initHybrid"))
            assertEquals(MjpegViewManager::class.java.name + "\$callback\$1", error.stackTrace.first { it.className.startsWith("com.ralmefen") }.className)
        }
        assertEquals(emptyList<Any>(), rn.js.events)
    }

    @Test fun startAgainAfterAnErrorStillReportsTheStreamBreaking() {
        val view = rn.open("http://127.0.0.1:1/video.mjpg")
        val errors = rn.errorsOf(view)
        rn.surface(view).create(640, 480)
        waitFor { errors.size == 1 }
        MjpegServer((0..5).map { jpegFrame(it) }, breakAfter = 7).use { server ->
            rn.manager.setUrl(view, server.url)
            // Command 1 on the same view starts the new URL again after the earlier error.
            rn.manager.receiveCommand(view, 1, null)
            waitFor { errors.size == 2 }
        }
    }
}
