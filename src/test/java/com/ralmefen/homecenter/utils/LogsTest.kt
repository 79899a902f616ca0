/*
 * Checks that LogsBridge forwards JS lines into Timber and reports the build flag. It also checks
 * that FileLoggingTree appends each line to a per-day file, expanding JSON messages.
 */
package com.ralmefen.homecenter.utils

import android.os.Environment
import com.facebook.react.bridge.ReactApplicationContext
import com.ralmefen.homecenter.AppTest
import com.ralmefen.homecenter.BuildConfig
import com.ralmefen.homecenter.utils.logs.FileLoggingTree
import com.ralmefen.homecenter.utils.logs.bridge.LogsBridge
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowEnvironment
import timber.log.Timber
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

class LogsTest : AppTest() {
    /**
     * Timber's trees are global, so each test's trees are removed afterwards.
     */
    @After fun uproot() = Timber.uprootAll()

    @Test fun logsBridgeLogsThroughTimberAndAnswersTheBuildFlag() {
        val lines = mutableListOf<String>()
        Timber.plant(object : Timber.Tree() {
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) { lines.add("$tag: $message") }
        })
        val bridge = LogsBridge(ReactApplicationContext(app))
        bridge.log("JS", "first")
        bridge.log("NET", "second")
        var answer: Any? = null
        bridge.areLogsEnabled { answer = it[0] }
        assertEquals(listOf("JS: first", "NET: second"), lines)
        assertEquals(BuildConfig.LOGS_ON_RELEASE_ENABLED, answer)
    }

    @Test fun fileLoggingTreeAppendsEachLineToTheDaysFile() {
        // Marks external storage as mounted, so the tree has somewhere to write.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        Timber.plant(FileLoggingTree(app))
        Timber.tag("NET").v("plain text")
        // A JSON message with textMessage puts that text on the header line. Its json part
        // follows, pretty-printed with a four-space indent and then a blank line.
        Timber.tag("NET").v("""{"textMessage":"request sent","json":{"id":7}}""")
        Timber.tag("NET").v("""{"json":[1]}""")
        val day = SimpleDateFormat("dd-MM-yyyy").format(Date())
        val lines = File(app.getExternalFilesDir("log"), "$day.txt").readLines()
        assertTrue(lines[0], lines[0].endsWith(" [NET] plain text"))
        assertTrue(lines[1], lines[1].endsWith(" [NET] request sent"))
        assertEquals(listOf("{", "    \"id\": 7", "}", ""), lines.subList(2, 6))
        // Without textMessage, the header ends at the tag and the whole object is printed indented
        // below it.
        assertTrue(lines[6], lines[6].endsWith(" [NET]"))
        assertEquals(JSONObject("""{"json":[1]}""").toString(4).lines() + "", lines.drop(7))
    }
}
