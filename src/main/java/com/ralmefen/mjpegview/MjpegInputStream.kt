package com.ralmefen.mjpegview

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream

/**
 * Reads a multipart MJPEG stream one frame at a time. A frame is the JPEG between the start (FF D8)
 * and end (FF D9) markers; when the part headers give a Content-Length, exactly that many bytes are
 * read instead.
 */
class MjpegInputStream(stream: InputStream) : DataInputStream(BufferedInputStream(stream, FRAME_MAX_LENGTH)) {

    /**
     * Throws IOException when the stream ends before a whole frame, or the frame is not an image.
     */
    @Throws(IOException::class)
    fun readMjpegFrame(): Bitmap {
        // This holds the part headers before the start marker, with the marker itself as the last
        // two bytes.
        val headers = readUntil(SOI_MARKER)
        // ISO-8859-1 maps each byte to one char, so no header byte fails to decode. The marker is
        // cut off first.
        val contentLength = parseContentLength(String(headers, 0, headers.size - SOI_MARKER.size, Charsets.ISO_8859_1))
        // A length of 2 or less cannot hold more than the marker. That case, and -1 for an absent
        // or unparsable header, scans for the end marker instead.
        val frame = if (contentLength > SOI_MARKER.size) {
            ByteArray(contentLength).also {
                SOI_MARKER.copyInto(it)
                // The start marker is already consumed, so it is copied in and only the rest is
                // read: length 5000 reads 4998 bytes.
                readFully(it, SOI_MARKER.size, contentLength - SOI_MARKER.size)
            }
        } else {
            // Only the start marker is put back. readUntil returns the rest up to and including
            // the end marker.
            SOI_MARKER + readUntil(EOI_MARKER)
        }
        return BitmapFactory.decodeByteArray(frame, 0, frame.size)
            ?: throw IOException("Frame of ${frame.size} bytes is not an image")
    }

    /**
     * Returns the bytes read up to and including the marker.
     */
    private fun readUntil(marker: ByteArray): ByteArray {
        val bytes = ByteArrayOutputStream()
        var matched = 0
        while (matched < marker.size) {
            val b = read()
            if (b < 0) throw IOException("Stream ended inside a frame")
            bytes.write(b)
            matched = when {
                // A byte that breaks a partial match but equals the first marker byte starts a new
                // match, so FF FF D8 still finds FF D8.
                b.toByte() == marker[matched] -> matched + 1
                b.toByte() == marker[0] -> 1
                else -> 0
            }
            // The cap bounds memory when the marker never comes.
            if (bytes.size() > FRAME_MAX_LENGTH) throw IOException("No frame marker in $FRAME_MAX_LENGTH bytes")
        }
        return bytes.toByteArray()
    }

    private fun parseContentLength(headers: String): Int =
        headers.lineSequence()
            .map { it.trim() }
            .firstOrNull { it.startsWith(CONTENT_LENGTH, ignoreCase = true) }
            ?.substringAfter(':')?.trim()?.toIntOrNull() ?: -1

    companion object {
        private val SOI_MARKER = byteArrayOf(0xFF.toByte(), 0xD8.toByte())
        private val EOI_MARKER = byteArrayOf(0xFF.toByte(), 0xD9.toByte())
        private const val CONTENT_LENGTH = "Content-Length"
        /**
         * This is both the read buffer size and the most bytes searched for one marker.
         */
        private const val FRAME_MAX_LENGTH = 400000
    }
}
