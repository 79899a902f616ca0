/*
 * Plays an MJPEG stream on a SurfaceView. One render thread reads frames from the
 * MjpegInputStream, rotates each by streamRotation, and draws it into a rectangle chosen by
 * displayMode, with an optional FPS badge. The UI thread steers that loop through volatile flags:
 * surfaceCreated and surfaceDestroyed toggle surfaceDone, startWithSource sets the source and
 * starts the thread, and stopPlayback clears mRun. The surface size is written under the holder's
 * lock, the same lock the thread holds while drawing. A read or draw failure calls
 * fallbackToJPEGMode, which closes the stream, emits on errorSubject and hides the view.
 */
package com.ralmefen.mjpegview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView

import io.reactivex.subjects.PublishSubject

class MjpegView @JvmOverloads constructor(context: Context, private val errorSubject: PublishSubject<Unit>, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : SurfaceView(context, attrs, defStyleAttr), SurfaceHolder.Callback {
    /**
     * Applied to every locked canvas before drawing; nothing here changes it from the identity
     * matrix.
     */
    private var matrixForCanvas = Matrix()

    /**
     * Lazy, so the thread is built with this view's holder on first use by surfaceChanged or
     * startWithSource. There is one instance per view, and Thread.start may run only once, so a
     * second startWithSource throws IllegalThreadStateException.
     */
    private val thread: MjpegViewThread by lazy { MjpegViewThread(holder) }
    /**
     * Written on the UI thread and read in the render thread's loops, hence volatile: otherwise the
     * loop may never see a change (a JIT keeps the first value read).
     */
    @Volatile private var mRun = false
    /**
     * Set in surfaceCreated and cleared in surfaceDestroyed; the loop reads and draws only while
     * it is true, and otherwise spins.
     */
    @Volatile private var surfaceDone = false
    /**
     * While true, the render loop busy-waits. Set after a read or draw failure, and cleared by
     * stopPlayback so the loop can reach its mRun check.
     */
    @Volatile private var paused = false
    /**
     * Degrees handed to Matrix.setRotate for every drawn frame.
     */
    private var streamRotation = 0f
    private val overlayPaint: Paint = Paint()
    private val overlayTextColor: Int = Color.WHITE
    private var overlayBackgroundColor: Int = Color.TRANSPARENT
    private var mjpegInputStream: MjpegInputStream? = null
    var showFps = false
    private var pinched = false
    /**
     * Counts loop passes up to 4. Frames seen while it is 0 to 3 are read and cleared but not
     * drawn, so the fifth frame is the first one shown.
     */
    private var drawNumber = 0

    /**
     * Matched by equality in destRect; any other displayMode makes destRect return null.
     */
    companion object {
        const val POSITION = 1
        const val ZOOM = 4
        const val NONE = 8
    }

    var displayMode = POSITION
    private var displayWidth = 0
    private var displayHeight = 0

    /**
     * Registering the callback is what feeds surfaceDone and the display size. Before layout,
     * width and height are 0, so drawing waits for surfaceChanged to supply the real size.
     */
    init {
        holder.addCallback(this)
        holder.setFormat(PixelFormat.OPAQUE)
        isFocusable = true
        overlayPaint.textAlign = Paint.Align.LEFT
        overlayPaint.textSize = 12f
        overlayPaint.setTypeface(Typeface.DEFAULT)
        displayWidth = width
        displayHeight = height
    }

    /**
     * Runs on the render thread. The stream is closed there, but the emission and the visibility
     * change are posted to the UI thread. MjpegViewForReact reacts to the emission by calling its
     * own stop.
     */
    fun fallbackToJPEGMode() {
        closeStream()
        post {
            errorSubject.onNext(Unit)
            visibility = GONE
        }
    }

    /**
     * Close errors are swallowed, so a failing close never escapes into the render thread.
     */
    private fun closeStream() {
        try {
            mjpegInputStream?.close()
        } catch (ignored: Exception) {
        }
    }

    private fun pausePlayback() {
        paused = true
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        // Goes through the thread so the size is written under the holder lock that drawing holds.
        thread.setSurfaceSize(width, height)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // Clearing this first stops the loop from locking a canvas on the destroyed surface.
        surfaceDone = false
        stopPlayback()
    }

    fun stopPlayback() {
        // Unpausing must come first: a paused loop spins in its inner while and never checks mRun
        // again. Once mRun is false, the outer loop ends at its next check and run closes the
        // stream.
        resumePlayback() //to break 'paused'
        mRun = false
        thread.interrupt()
    }

    private fun resumePlayback() {
        paused = false
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        surfaceDone = true
    }

    /**
     * Must be called once per view, because it starts the single thread.
     */
    fun startWithSource(source: MjpegInputStream, streamRotation: Float) {
        mjpegInputStream = source
        this.streamRotation = streamRotation
        startPlayback()
    }

    private fun startPlayback() {
        // Without a source, no thread is started.
        if (mjpegInputStream != null) {
            mRun = true
            thread.start()
        }
    }

    /**
     * An inner class, so it reads and writes the view's flags, size and stream directly.
     */
    inner class MjpegViewThread(private val mSurfaceHolder: SurfaceHolder) : Thread() {
        private var frameCounter = 0
        private var start: Long = 0
        private var ovl: Bitmap? = null

        fun setSurfaceSize(width: Int, height: Int) {
            synchronized(mSurfaceHolder) {
                displayWidth = width
                displayHeight = height
            }
        }

        /**
         * POSITION centres the frame at its own size: a 640x480 frame on a 1080x1920 surface gives
         * Rect(220, 720, 860, 1200). ZOOM fits it while keeping the aspect ratio: scale 1.333
         * gives 1080x810, centred at Rect(0, 555, 1080, 1365). NONE stretches it over the whole
         * surface.
         */
        private fun destRect(bmw: Int, bmh: Int): Rect? {
            return if (displayMode == POSITION) {
                val tempx = (displayWidth / 2 - bmw / 2)
                val tempy = (displayHeight / 2 - bmh / 2)
                Rect(tempx, tempy, bmw + tempx, bmh + tempy)
            } else if (displayMode == ZOOM) {
                val scale: Float = bmw.toFloat() / bmh.toFloat()
                var resizeWidth: Int = displayWidth
                var resizeHeight: Int = (displayWidth / scale).toInt()
                if (resizeHeight > displayHeight) {
                    resizeHeight = displayHeight
                    resizeWidth = (displayHeight * scale).toInt()
                }
                val rectX = (displayWidth / 2 - resizeWidth / 2)
                val rectY = (displayHeight / 2 - resizeHeight / 2)
                Rect(rectX, rectY, resizeWidth + rectX, resizeHeight + rectY)
            } else if (displayMode == NONE) {
                Rect(0, 0, displayWidth, displayHeight)
            } else null
        }

        /**
         * The bitmap is 2 px larger than the text bounds, leaving a 1 px margin. Shifting x by
         * -b.left starts the glyphs at 1, and y centres the text on the midpoint of ascent and
         * descent. The shared paint's colour is left set to the text colour.
         */
        private fun makeFpsOverlay(p: Paint, text: String): Bitmap {
            val b = Rect()
            p.getTextBounds(text, 0, text.length, b)
            val bwidth = (b.width() + 2)
            val bheight = (b.height() + 2)
            val bm = Bitmap.createBitmap(bwidth, bheight, Bitmap.Config.ARGB_8888)
            val c = Canvas(bm)
            p.color = overlayBackgroundColor
            c.drawRect(0f, 0f, bwidth.toFloat(), bheight.toFloat(), p)
            p.color = overlayTextColor
            c.drawText(text, (-b.left + 1).toFloat(), (bheight / 2 - (p.ascent() + p.descent()) / 2 + 1), p)
            return bm
        }

        /**
         * Draws the badge built from the previous interval at destRect's lower-right corner,
         * drawing nothing during the first second. It counts every call and rebuilds the badge
         * once 1000 ms or more have passed, for example 25 calls giving "25 fps".
         */
        private fun showFps(mode: PorterDuffXfermode, destRect: Rect, c: Canvas, p: Paint) {
            p.xfermode = mode
            if (ovl != null) {
                val ypos = (destRect.bottom - ovl!!.height)
                val xpos = (destRect.right - ovl!!.width)
                c.drawBitmap(ovl!!, xpos.toFloat(), ypos.toFloat(), null)
            }
            p.xfermode = null
            frameCounter++
            if (System.currentTimeMillis() - start >= 1000) {
                val fps = "$frameCounter fps"
                frameCounter = 0
                start = System.currentTimeMillis()
                ovl = makeFpsOverlay(overlayPaint, fps)
            }
        }

        override fun run() {
            start = System.currentTimeMillis()
            val mode = PorterDuffXfermode(PorterDuff.Mode.DST_OVER)
            var bm: Bitmap? = null
            var destRect: Rect? = null
            var canvas: Canvas? = null
            val p = Paint()
            while (mRun) {
                // Spins without sleeping until paused clears.
                while (paused) {

                }
                if (surfaceDone) {
                    try {
                        try {
                            // readMjpegFrame blocks until the next frame arrives.
                            if (!pinched)
                                bm = mjpegInputStream!!.readMjpegFrame()
                        } catch (e: Exception) {
                            pausePlayback()
                            fallbackToJPEGMode()
                            // Returning here skips the closeStream at the end of run;
                            // fallbackToJPEGMode has already closed the stream.
                            return
                        }
                        canvas = mSurfaceHolder.lockCanvas()
                        // The same lock as setSurfaceSize, so the display size cannot change in
                        // the middle of a frame.
                        synchronized(mSurfaceHolder) {
                            try {
                                canvas!!.setMatrix(matrixForCanvas)
                                destRect = destRect(bm!!.width, bm.height)
                                // Clears the surface every pass, so the first four passes show an
                                // empty surface.
                                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

                                if (drawNumber == 2)
                                    post {

                                    } else if (drawNumber > 3) {
                                    var matrix = Matrix()
                                    matrix.setRotate(streamRotation)
                                    // Rotation yields a new bitmap; the source frame is recycled
                                    // once the rotated copy is drawn.
                                    val rotatedBitmap = Bitmap.createBitmap(bm, 0, 0, bm.width, bm.height, matrix, false)
                                    canvas.drawBitmap(rotatedBitmap, null, destRect!!, p)
                                    bm.recycle()
                                }
                                if (showFps) showFps(mode, destRect!!, canvas, p)
                                // Stops counting at 4, so drawNumber > 3 stays true for every
                                // later frame.
                                if (drawNumber <= 3) drawNumber++
                            } catch (e: Exception) {
                                // Failures after stopPlayback has cleared mRun are ignored.
                                // Otherwise the loop falls back and then spins in the paused wait
                                // until stopped.
                                if (mRun) {
                                    pausePlayback()
                                    fallbackToJPEGMode()
                                }
                            } catch (e: OutOfMemoryError){
                            }
                        }
                    } finally {
                        // Posts whatever was drawn even after a caught error; canvas is null only
                        // when lockCanvas returned null.
                        if (canvas != null) try {
                            mSurfaceHolder.unlockCanvasAndPost(canvas)
                        } catch (e: Exception) {
                        }
                    }
                }
            }
            // Stopped: the connection goes with the thread, or the camera is left sending to it.
            closeStream()
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false leaves every touch to the parent.
        return false
    }
}
