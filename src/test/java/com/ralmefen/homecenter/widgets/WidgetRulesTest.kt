/*
 * Checks two widget helpers against the app from AppTest. The end-time text follows the system
 * 12/24-hour setting and adds ", tomorrow" for a time on the next day. The scene icon lookup
 * returns a bundled drawable's id for a known name and otherwise the given path.
 */
package com.ralmefen.homecenter.widgets

import android.provider.Settings
import com.ralmefen.homecenter.AppTest
import com.ralmefen.homecenter.R
import com.ralmefen.homecenter.helpers.getRemainingTime
import com.ralmefen.homecenter.widgets.scene.getJsResourcePathOrResId
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Test

class WidgetRulesTest : AppTest() {

    @Test fun remainingTimeFollowsTheClockSettingAndMarksAnotherDay() {
        // Today at 14:30 local time; the same time one day later gets the tomorrow suffix, and
        // 12-hour mode prints it as "02:30 PM" with a leading zero.
        val afternoon = DateTime.now().withTime(14, 30, 0, 0)
        Settings.System.putString(app.contentResolver, Settings.System.TIME_12_24, "24")
        assertEquals("till 14:30", getRemainingTime(app, afternoon.millis / 1000))
        assertEquals("till 14:30, tomorrow", getRemainingTime(app, afternoon.plusDays(1).millis / 1000))
        Settings.System.putString(app.contentResolver, Settings.System.TIME_12_24, "12")
        assertEquals("till 02:30 PM", getRemainingTime(app, afternoon.millis / 1000))
    }

    @Test fun sceneIconPathIsTheBundledDrawableElseThePathItself() {
        assertEquals(R.drawable.scene_hc3, getJsResourcePathOrResId(app, "scene_hc3"))
        assertEquals("/data/icons/garden.png", getJsResourcePathOrResId(app, "/data/icons/garden.png"))
        // A null name gives an empty string, not a resource id.
        assertEquals("", getJsResourcePathOrResId(app, null))
    }
}
