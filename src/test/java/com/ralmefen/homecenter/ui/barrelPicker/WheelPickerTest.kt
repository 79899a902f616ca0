/*
 * Drags a curved WheelPicker of 30 temperature items inside a real activity. It checks the
 * selected index and the sequence of scroll states reported through the listener, and takes a
 * screenshot after the first drag.
 */
package com.ralmefen.homecenter.ui.barrelPicker

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import android.widget.FrameLayout
import com.ralmefen.homecenter.AppTest
import com.ralmefen.homecenter.drag
import com.ralmefen.homecenter.shot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WheelPickerTest : AppTest() {
    private val selected = mutableListOf<Int>()
    private val states = mutableListOf<Int>()

    private fun wheel() = WheelPicker(app).apply {
        data = (1..30).map { "$it°C" }
        setItemTextSize(40)
        setItemSpace(20)
        setVisibleItemCount(5)
        isCurved = true
        setIndicator(true)
        setOnWheelChangeListener(object : WheelPicker.OnWheelChangeListener {
            override fun onWheelSelected(index: Int) { selected.add(index) }
            override fun onWheelScrolled(index: Int) {}
            override fun onWheelScrollStateChanged(state: Int) { states.add(state) }
        })
        // The view is 300 px wide with wrap_content height; the test expects five visible items to
        // make it 300 px tall.
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(this, FrameLayout.LayoutParams(300, ViewGroup.LayoutParams.WRAP_CONTENT))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun dragReportsTheItemThatSettlesUnderTheIndicator() {
        val wheel = wheel()
        assertEquals(300, wheel.height)
        // Distances are in items of 60 px. Dragging up 2.6 items from index 0 settles on 3,
        // passing through dragging, scrolling and idle once each.
        wheel.drag(-2.6f * 60, 250)
        assertEquals(listOf(3), selected)
        assertEquals(listOf(WheelPicker.SCROLL_STATE_DRAGGING, WheelPicker.SCROLL_STATE_SCROLLING, WheelPicker.SCROLL_STATE_IDLE), states)
        wheel.shot("wheel_picker_after_drag", 300, 300)

        // Going back 2.4 items from 3 leaves 0.6, which settles on 1. Dragging 50 items up stops
        // at the last index, 29.
        wheel.drag(2.4f * 60, 250)
        wheel.drag(-50f * 60, 40)
        assertEquals(listOf(3, 1, 29), selected)
    }

    @Test fun flingGoesOnAfterTheFingerAndSettlesOnAWholeItem() {
        val wheel = wheel()
        // The short duration makes a fling that carries past the two dragged items. Repeating the
        // same fling from index 0 must land on the same item.
        wheel.drag(-2f * 60, 3)
        assertTrue("$selected", selected.single() > 2)
        wheel.setSelectedItemPosition(0)
        wheel.drag(-2f * 60, 3)
        assertEquals(2, selected.size)
        assertEquals(selected[0], selected[1])
    }
}
