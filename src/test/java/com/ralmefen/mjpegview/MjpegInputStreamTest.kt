/*
 * Checks MjpegInputStream against multipart bodies built in memory from part and jpegFrame: whole
 * frames decode in order with their sizes and colours, and the end of input or a cut frame throws
 * IOException.
 */
package com.ralmefen.mjpegview

import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import java.io.ByteArrayInputStream
import java.io.IOException

/** Multipart bodies as a camera sends them (MjpegServer's parts), read from memory. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MjpegInputStreamTest {
    /**
     * Joins the parts into one body; reduce throws if given no parts.
     */
    private fun stream(vararg parts: ByteArray) = MjpegInputStream(ByteArrayInputStream(parts.reduce { a, b -> a + b }))
    /**
     * Colour match allowing JPEG loss: summed channel gaps under 40, so 200/40/40 against
     * 190/45/48 gives 23 and passes.
     */
    private fun near(a: Int, b: Int) = Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b)) + Math.abs(Color.blue(a) - Color.blue(b)) < 40

    @Test fun readsFrameAfterFrameWithAndWithoutContentLength() {
        // Widths 320, 336, 352 and 368 tell frames apart, and parts alternate with and without
        // Content-Length.
        val frames = (0..3).map { jpegFrame(it, 320 + it * 16, 240) }
        val input = stream(part(frames[0]), part(frames[1], length = false), part(frames[2]), part(frames[3], length = false))
        val read = (0..3).map { input.readMjpegFrame() }
        assertEquals(listOf(320, 336, 352, 368), read.map { it.width })
        read.forEachIndexed { n, frame -> assertTrue(near(frameColours[n % 3], frame.getPixel(frame.width / 2, frame.height - 10))) }
        // Pixel (5,5) lies in the white block, which covers the top-left 80 by 60 of a 320 by 240
        // frame.
        assertEquals(Color.WHITE, read[0].getPixel(5, 5))
        assertThrows(IOException::class.java) { input.readMjpegFrame() }
    }

    @Test fun truncatedFrameIsAnIOExceptionAfterTheWholeOnes() {
        val cut = part(jpegFrame(1))
        val input = stream(part(jpegFrame(0)), cut.copyOf(cut.size / 2))
        assertEquals(320, input.readMjpegFrame().width)
        assertThrows(IOException::class.java) { input.readMjpegFrame() }
        val cutNoLength = part(jpegFrame(1), length = false)
        assertThrows(IOException::class.java) { stream(cutNoLength.copyOf(cutNoLength.size / 2)).readMjpegFrame() }
        // Headers with no JPEG body also throw.
        assertThrows(IOException::class.java) { stream("--frame\r\nContent-Type: image/jpeg\r\n\r\n".toByteArray()).readMjpegFrame() }
    }
}
