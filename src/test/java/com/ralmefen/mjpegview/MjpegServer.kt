package com.ralmefen.mjpegview

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/**
 * Frame n takes colour n % 3, so frames 0 and 3 share a colour.
 */
val frameColours = listOf(Color.rgb(200, 40, 40), Color.rgb(40, 160, 40), Color.rgb(40, 60, 200))

/** Frame n as a camera would send it: a JPEG (made with Bitmap.compress) of a colour per frame, a white block at the top left, its number. */
fun jpegFrame(n: Int, width: Int = 320, height: Int = 240): ByteArray {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(frameColours[n % 3])
    val paint = Paint().apply { color = Color.WHITE; textSize = 48f; isAntiAlias = true }
    canvas.drawRect(0f, 0f, width / 4f, height / 4f, paint)
    canvas.drawText("frame $n", width / 4f, height * 0.65f, paint)
    return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
}

/** One part of a multipart/x-mixed-replace body, with or without its Content-Length header. */
fun part(jpeg: ByteArray, length: Boolean = true): ByteArray =
    ("--frame\r\nContent-Type: image/jpeg\r\n" + (if (length) "Content-Length: ${jpeg.size}\r\n" else "") + "\r\n").toByteArray() +
        jpeg + "\r\n".toByteArray()

/**
 * A small MJPEG camera on 127.0.0.1: answers each request with a multipart stream of the given frames, one every
 * [gapMs], over and over until the client goes, or, with [breakAfter], stops in the middle of the frame after that
 * many and closes the connection. Keeps each request's lines.
 */
class MjpegServer(private val frames: List<ByteArray>, private val breakAfter: Int? = null, private val gapMs: Long = 40) : Closeable {
    // Port 0 lets the system pick a free port, which url then reads back. The socket listens on
    // loopback only, with a backlog of 5.
    private val server = ServerSocket(0, 5, InetAddress.getLoopbackAddress())
    private val clients = CopyOnWriteArrayList<Socket>()
    val url = "http://127.0.0.1:${server.localPort}/video.mjpg"
    val requests = CopyOnWriteArrayList<List<String>>()
    // Counts whole parts written across all connections. After a break it stays at breakAfter, so
    // any later request also breaks at that frame at once.
    @Volatile var sent = 0
    @Volatile var clientGone = false

    init {
        thread(isDaemon = true, name = "mjpeg-server") {
            while (!server.isClosed) {
                // accept throws once close() has closed the socket, and that ends this loop.
                val client = try { server.accept() } catch (e: Exception) { break }
                clients.add(client)
                thread(isDaemon = true) { serve(client) }
            }
        }
    }

    private fun serve(client: Socket) = client.use {
        val reader = client.getInputStream().bufferedReader(Charsets.ISO_8859_1)
        // Takes the header lines up to the blank line. readLine gives null at end of stream, which
        // also ends the list.
        requests.add(generateSequence { reader.readLine() }.takeWhile { it.isNotEmpty() }.toList())
        val out = client.getOutputStream()
        try {
            out.write("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=frame\r\nConnection: close\r\n\r\n".toByteArray())
            while (true) {
                // With an empty frames list this throws, and the catch below then marks the client
                // gone.
                val bytes = part(frames[sent % frames.size])
                if (sent == breakAfter) {
                    // Writes half of the part, e.g. 500 of 1000 bytes, so the frame is cut short.
                    // Leaving use then closes the socket.
                    out.write(bytes, 0, bytes.size / 2)
                    out.flush()
                    return@use
                }
                out.write(bytes)
                out.flush()
                sent++
                Thread.sleep(gapMs)
            }
        } catch (e: Exception) {
            // A failed write, such as after the client has closed, or an interrupted sleep ends
            // the stream here.
            clientGone = true
        }
    }

    override fun close() {
        server.close()
        // Closing the sockets makes a serving thread's next write fail, so that thread stops.
        clients.forEach { it.close() }
    }
}
