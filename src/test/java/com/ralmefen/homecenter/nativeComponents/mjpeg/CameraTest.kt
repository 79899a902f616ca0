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

/** RCTMjpegView as React Native makes and drives it, on streams from a camera on 127.0.0.1 made here. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowBitmapSurfaceView::class])
class CameraTest : AppTest() {
    private val rn by lazy { ReactNativeSide(app) }

    @Test fun streamIsPlayedFrameAfterFrameRotatedFromTheFifthAndStopCloses() {
        MjpegServer((0..5).map { jpegFrame(it) }).use { server ->
            val view = rn.open(server.url)
            waitFor { server.requests.isNotEmpty() }
            assertTrue(server.requests[0].contains("Authorization: Basic Y2FtOjEyMzQ="))
            rn.surface(view).create(640, 480)
            waitFor { rn.surface(view).posts.get() >= 6 }
            val frame = rn.surface(view).lastPost!!
            // Rotated by 90 degrees: the frame's white top-left block is now at the top right.
            assertEquals(-1, frame.getPixel(630, 10))
            assertTrue(frame.getPixel(10, 10) != -1 && frame.getPixel(10, 10) != 0)

            rn.stop(view)
            waitFor { server.clientGone }
            val posts = rn.surface(view).posts.get()
            Thread.sleep(300)
            assertEquals(posts, rn.surface(view).posts.get())
        }
    }
}
