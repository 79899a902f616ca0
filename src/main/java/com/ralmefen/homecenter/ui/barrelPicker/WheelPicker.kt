/*
 * Touches move scrollOffset, the pixel distance the wheel has travelled from item 0, and onDraw
 * lays every item out from that offset. On release, the settle runnable drives a Scroller frame by
 * frame until the offset rests on a whole item. Every state change goes through setScrollState, so
 * the listener hears each change once. Style setters only redraw; data, visible count, text size
 * and spacing change the measured size, so they request a layout.
 */
package com.ralmefen.homecenter.ui.barrelPicker

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.widget.Scroller

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Vertical wheel of text items. The item under the indicator, in the middle, is the selected one;
 * it is reported through OnWheelChangeListener.onWheelSelected once a drag or fling has settled on
 * it. setSelectedItemPosition moves the wheel without reporting.
 */
class WheelPicker @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs), IWheelPicker {

    /**
     * Calls arrive on the UI thread, from touch handling and from the settle animation.
     */
    interface OnWheelChangeListener {
        /**
         * Called when a settle animation ends, and only when there is data; neither setting data
         * nor setSelectedItemPosition calls it.
         */
        fun onWheelSelected(index: Int)
        /**
         * Gets the index of the item under the indicator while the wheel moves.
         */
        fun onWheelScrolled(index: Int)
        /**
         * Gets one of the SCROLL_STATE constants, and only when the state differs from the
         * previous one.
         */
        fun onWheelScrollStateChanged(state: Int)
    }

    /**
     * A new list jumps back to the first item without reporting. It also relayouts, because the
     * measured width follows the longest text.
     */
    var data: List<String> = emptyList()
        set(value) {
            field = value
            setSelectedItemPosition(0)
            requestLayout()
        }

    /**
     * Affects drawing only; onMeasure does not read it.
     */
    var isCurved = false
        set(value) {
            field = value
            invalidate()
        }

    private var listener: OnWheelChangeListener? = null
    private var itemTextColor = Color.GRAY
    private var selectedItemTextColor = Color.BLACK
    private var indicatorColor = Color.DKGRAY
    /**
     * Stroke width in pixels of the two indicator lines.
     */
    private var indicatorSize = 1
    private var hasIndicator = false
    private var isAtmospheric = false
    /**
     * Number of rows whose height onMeasure asks for.
     */
    private var visibleItemCount = 5
    /**
     * Pixels added to each row's height, and to each side of the measured width.
     */
    private var itemSpace = dp(12f)
    private var textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18f, resources.displayMetrics)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }

    /**
     * Pixels the wheel has moved from item 0; an offset of k * itemHeight puts item k in the
     * middle. Kept within 0..maxOffset.
     */
    private var scrollOffset = 0
    private var scrollState = SCROLL_STATE_IDLE
    private var lastTouchY = 0f
    private var velocityTracker: VelocityTracker? = null
    private val scroller = Scroller(context)
    private val minimumFlingVelocity = ViewConfiguration.get(context).scaledMinimumFlingVelocity
    private val maximumFlingVelocity = ViewConfiguration.get(context).scaledMaximumFlingVelocity

    /**
     * Example: 18sp text at density 2 is 36 px; adding 24 px of space gives 60 px per item.
     */
    private val itemHeight: Int get() = textSize.roundToInt() + itemSpace
    /**
     * Zero for an empty list, so maxOffset is 0 and the wheel cannot move.
     */
    private val lastIndex: Int get() = (data.size - 1).coerceAtLeast(0)
    private val maxOffset: Int get() = lastIndex * itemHeight
    private val positionUnderIndicator: Int get() = indexAt(scrollOffset)

    /**
     * Posted with postOnAnimation, so it runs once per frame while the Scroller moves. Each
     * running frame reports the item passing the middle; the last frame settles the offset, goes
     * idle and reports the selection.
     */
    private val settle = object : Runnable {
        override fun run() {
            if (scroller.computeScrollOffset()) {
                scrollOffset = scroller.currY.coerceIn(0, maxOffset)
                listener?.onWheelScrolled(positionUnderIndicator)
                invalidate()
                postOnAnimation(this)
            } else {
                scrollOffset = scroller.finalY.coerceIn(0, maxOffset)
                invalidate()
                setScrollState(SCROLL_STATE_IDLE)
                if (data.isNotEmpty()) listener?.onWheelSelected(positionUnderIndicator)
            }
        }
    }

    fun setOnWheelChangeListener(listener: OnWheelChangeListener?) {
        this.listener = listener
    }

    fun setItemTextColor(color: Int) {
        itemTextColor = color
        invalidate()
    }

    fun setSelectedItemTextColor(color: Int) {
        selectedItemTextColor = color
        invalidate()
    }

    fun setIndicatorColor(color: Int) {
        indicatorColor = color
        invalidate()
    }

    fun setIndicatorSize(size: Int) {
        indicatorSize = size
        invalidate()
    }

    fun setIndicator(hasIndicator: Boolean) {
        this.hasIndicator = hasIndicator
        invalidate()
    }

    fun setAtmospheric(isAtmospheric: Boolean) {
        this.isAtmospheric = isAtmospheric
        invalidate()
    }

    /**
     * An even count is raised by one, so one item always sits in the middle.
     */
    fun setVisibleItemCount(count: Int) {
        visibleItemCount = if (count % 2 == 0) count + 1 else count
        requestLayout()
    }

    fun setItemTextSize(size: Int) {
        // Taken as pixels, unlike the default, which is converted from sp.
        textSize = size.toFloat()
        requestLayout()
    }

    fun setItemSpace(space: Int) {
        itemSpace = space
        requestLayout()
    }

    /**
     * Stops any fling or settle first, or its next frame would move the wheel away again. The
     * position is clamped, so -1 gives item 0. Nothing is reported.
     */
    fun setSelectedItemPosition(position: Int) {
        removeCallbacks(settle)
        scroller.forceFinished(true)
        scrollOffset = position.coerceIn(0, lastIndex) * itemHeight
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        paint.textSize = textSize
        // Fits the widest item at the current text size; 0 when there is no data.
        val textWidth = data.maxOfOrNull { paint.measureText(it) }?.roundToInt() ?: 0
        val width = textWidth + itemSpace * 2 + paddingLeft + paddingRight
        // Example: 5 rows of 60 px need 300 px plus padding; resolveSize lets the parent's limits
        // win.
        val height = itemHeight * visibleItemCount + paddingTop + paddingBottom
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        val centerX = (paddingLeft + width - paddingRight) / 2f
        val centerY = (paddingTop + height - paddingBottom) / 2f
        // Half the content height; an item further than this plus one row from the middle is
        // skipped.
        val radius = (height - paddingTop - paddingBottom) / 2f
        paint.textSize = textSize
        // Offset from the baseline to the middle of the text, which is negative. Subtracting it,
        // scaled like the text, centres each item on y.
        val textBaseline = (paint.descent() + paint.ascent()) / 2
        data.forEachIndexed { index, text ->
            val distance = index * itemHeight - scrollOffset.toFloat()
            if (abs(distance) > radius + itemHeight) return@forEachIndexed
            var y = centerY + distance
            var scale = 1f
            if (isCurved) {
                // Items lie on a drum: the further from the middle, the flatter and closer together.
                val angle = (distance / radius).coerceIn(-1f, 1f) * (Math.PI / 2)
                y = centerY + (sin(angle) * radius).toFloat()
                scale = cos(angle).toFloat()
            }
            // An item with no height left on the drum is not drawn.
            if (scale <= 0f) return@forEachIndexed
            paint.textSize = textSize * scale
            // This is the same half-row band that the indicator lines enclose.
            paint.color = if (abs(distance) < itemHeight / 2f) selectedItemTextColor else itemTextColor
            // Fades with distance: 60 px away, with a radius of 150 and 60 px rows, gives 255 × (1
            // − 60/210) ≈ 182. Setting the colour just before restores the colour's own alpha for
            // each item.
            if (isAtmospheric) paint.alpha = (255 * (1 - abs(distance) / (radius + itemHeight))).roundToInt().coerceIn(0, 255)
            canvas.drawText(text, centerX, y - textBaseline * scale, paint)
        }
        // Drawn after the items; setting the indicator colour also replaces the alpha left by the
        // last faded item.
        if (hasIndicator) {
            paint.color = indicatorColor
            paint.strokeWidth = indicatorSize.toFloat()
            val half = itemHeight / 2f
            canvas.drawLine(paddingLeft.toFloat(), centerY - half, (width - paddingRight).toFloat(), centerY - half, paint)
            canvas.drawLine(paddingLeft.toFloat(), centerY + half, (width - paddingRight).toFloat(), centerY + half, paint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // With no items the touch is not consumed, so it can reach other views.
        if (data.isEmpty()) return false
        val tracker = velocityTracker ?: VelocityTracker.obtain().also { velocityTracker = it }
        tracker.addMovement(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Keeps a scrolling parent from taking over the vertical drag.
                parent?.requestDisallowInterceptTouchEvent(true)
                // Stopping a running fling lets the finger catch the wheel where it is.
                removeCallbacks(settle)
                scroller.forceFinished(true)
                lastTouchY = event.y
            }
            MotionEvent.ACTION_MOVE -> {
                setScrollState(SCROLL_STATE_DRAGGING)
                // Whole pixels are scrolled; the rest of the move is kept for the next one.
                val delta = (lastTouchY - event.y).roundToInt()
                scrollOffset = (scrollOffset + delta).coerceIn(0, maxOffset)
                // Example: lastTouchY 100 and y 97.4 scroll 3 px and leave lastTouchY at 97, so
                // the 0.4 px overshoot is taken back on the next move.
                lastTouchY -= delta
                listener?.onWheelScrolled(positionUnderIndicator)
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Pixels per second, capped at the system's maximum fling speed.
                tracker.computeCurrentVelocity(1000, maximumFlingVelocity.toFloat())
                val velocity = tracker.yVelocity.roundToInt()
                // A cancelled gesture ends the same way as a release.
                setScrollState(SCROLL_STATE_SCROLLING)
                if (abs(velocity) > minimumFlingVelocity) {
                    // The velocity is negated because a finger moving up has a negative y velocity
                    // and raises the offset. The fling is bounded to the list, and its end is then
                    // moved to the nearest item; with 60 px rows, 95 becomes 120.
                    scroller.fling(0, scrollOffset, 0, -velocity, 0, 0, 0, maxOffset)
                    scroller.finalY = indexAt(scroller.finalY) * itemHeight
                } else {
                    // Too slow to fling, so a short scroll snaps to the nearest item.
                    scroller.startScroll(0, scrollOffset, 0, positionUnderIndicator * itemHeight - scrollOffset)
                }
                postOnAnimation(settle)
                // The tracker is released, so the next gesture obtains a new one.
                tracker.recycle()
                velocityTracker = null
            }
        }
        return true
    }

    /**
     * Returns the nearest item: with 60 px rows, offset 95 is 1.58 rows, so item 2. Clamping keeps
     * the result at 0 for an empty list.
     */
    private fun indexAt(offset: Int): Int = (offset.toFloat() / itemHeight).roundToInt().coerceIn(0, lastIndex)

    private fun setScrollState(state: Int) {
        if (scrollState != state) {
            scrollState = state
            listener?.onWheelScrollStateChanged(state)
        }
    }

    private fun dp(value: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics).roundToInt()

    /**
     * Values passed to onWheelScrollStateChanged: idle at rest, dragging under the finger, and
     * scrolling while a fling or snap runs.
     */
    companion object {
        const val SCROLL_STATE_IDLE = 0
        const val SCROLL_STATE_DRAGGING = 1
        const val SCROLL_STATE_SCROLLING = 2
    }
}
