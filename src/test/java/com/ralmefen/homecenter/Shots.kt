package com.ralmefen.homecenter

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import java.io.File

/**
 * Draws the view into target/<name>.png, laying it out at the given size first if it has none; needs
 * GraphicsMode NATIVE for real pixels.
 */
fun View.shot(name: String, width: Int = 720, height: Int = 400) {
    // A view already laid out keeps its size. width and height apply only to a view never
    // measured.
    if (this.width == 0) {
        measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        layout(0, 0, width, height)
    }
    // PNG is lossless and ignores the quality value, so the file holds exactly what was drawn.
    val bitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888)
    draw(Canvas(bitmap))
    File("target/shots").mkdirs()
    File("target/shots/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}

fun Activity.shot(name: String) {
    // Pending layout and posts run first, so the window is drawn as it would show.
    org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
    window.decorView.shot(name)
}

/**
 * Runs the main looper until the condition holds, for work that other threads (Glide, Rx schedulers) post back.
 */
fun waitFor(condition: () -> Boolean) {
    // The 10 s cap is checked between 20 ms sleeps, so a condition that never holds fails the test
    // instead of hanging it.
    val end = System.currentTimeMillis() + 10000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in 10 s" }
        Thread.sleep(20)
        // Idling after each sleep runs what the other threads posted back, which may be what makes
        // the condition true.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
    }
}

/**
 * Drags the view by dy pixels in the given number of 16 ms moves, then lets the settle animation run.
 */
fun View.drag(dy: Float, moves: Int) {
    val start = android.os.SystemClock.uptimeMillis()
    // Each move comes 16 ms after the last and goes dy/moves further: dy 300 in 10 moves is 30 px
    // a step, with UP at 160 ms.
    fun send(action: Int, step: Int) = onTouchEvent(android.view.MotionEvent.obtain(start, start + step * 16L, action, width / 2f, height / 2f + dy * step / moves, 0))
    send(android.view.MotionEvent.ACTION_DOWN, 0)
    for (step in 1..moves) send(android.view.MotionEvent.ACTION_MOVE, step)
    send(android.view.MotionEvent.ACTION_UP, moves)
    // Five seconds of looper time lets the settle animation finish.
    org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5))
}
