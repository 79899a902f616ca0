/*
 * Checks the interactive push flow. Pushes go in as JSON through NotificationsBridgeModule, and
 * buttons are pressed by sending each notification action's PendingIntent to the receiver. The
 * resulting JS request is answered or failed through Js, and the tests check the toasts and
 * reposted notifications that follow. The helpers read the shadow NotificationManager by id, so
 * each assert sees exactly what is currently posted under that id.
 */
package com.ralmefen.homecenter.notifications

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import com.facebook.react.bridge.ReactApplicationContext
import com.google.gson.Gson
import com.ralmefen.homecenter.AppTest
import com.ralmefen.homecenter.Js
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Pushes as JS hands them to AndroidNotificationsBridge, and the buttons pressed as the system delivers them. */
class PushTest : AppTest() {
    private val manager get() = app.getSystemService(NotificationManager::class.java)
    private fun posted(id: Int): Notification? = shadowOf(manager).getNotification(id)
    /**
     * A new module for each push, handed the JSON as JS would hand it over.
     */
    private fun push(json: String) = NotificationsBridgeModule(ReactApplicationContext(app)).handleNewInteractiveNotification(json)
    private fun press(id: Int, button: Int) {
        // Sends the action's own PendingIntent and idles the main looper, so the broadcast is
        // delivered and handled before press() returns.
        posted(id)!!.actions[button].actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun pushIsPostedWithItsTitleBodyAndButtonsAndDeleteCancelsIt() {
        push("""{"id":7,"title":"Garage","from":"HC-1","body":"Close the garage door?","category":"YES_NO","action":"Show"}""")
        push("""{"id":8,"title":"Evening","from":"HC-2","body":"Run the evening scene?","category":"RUN_CANCEL"}""")
        val yesNo = posted(7)!!
        assertEquals("RALMEFEN_INTERACTIVE", yesNo.channelId)
        // The title joins title and "from" as "title (from)".
        assertEquals("Garage (HC-1)", yesNo.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Close the garage door?", yesNo.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(listOf("Yes", "No"), yesNo.actions.map { it.title.toString() })
        assertEquals(listOf("Run", "Cancel"), posted(8)!!.actions.map { it.title.toString() })
        assertEquals("Interactive notifications", manager.getNotificationChannel("RALMEFEN_INTERACTIVE").name)

        // A Delete action carrying only an id cancels that one notification and leaves id 8
        // posted.
        push("""{"id":7,"action":"Delete"}""")
        assertNull(posted(7))
        assertEquals("Run the evening scene?", posted(8)!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test fun positiveButtonShowsProgressAndAsksJsWhoseSuccessCancelsAndFailurePostsItAgain() {
        push("""{"id":8,"title":"Evening","from":"HC-2","body":"Run the evening scene?","category":"RUN_CANCEL"}""")
        // Button 0 is the positive one.
        press(8, 0)
        // While JS works, the notification shows the plain title, an indeterminate progress bar
        // and no buttons.
        val progress = posted(8)!!
        assertEquals("Evening", progress.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(progress.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE))
        assertEquals(0, progress.actions?.size ?: 0)
        // Answering "true" settles the handleNotificationButtonClick request: the notification is
        // cancelled and a "title: done" toast is shown.
        val request = Js.answer("true")
        assertEquals("""{"method":"handleNotificationButtonClick","params":[8],"id":${request["id"]},"source":"notification"}""", request.toString())
        assertNull(posted(8))
        assertEquals("Evening: done", ShadowToast.getTextOfLatestToast())

        push("""{"id":8,"title":"Evening","from":"HC-2","body":"Run the evening scene?","category":"RUN_CANCEL"}""")
        press(8, 0)
        // A failure shows a toast and posts the original push again with both of its buttons.
        Js.fail("CONNECTION_FAILURE", "no connection")
        assertEquals("The action could not be done", ShadowToast.getTextOfLatestToast())
        assertEquals("Evening (HC-2)", posted(8)!!.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(listOf("Run", "Cancel"), posted(8)!!.actions.map { it.title.toString() })
    }

    @Test fun negativeButtonCancelsAndAnIntentWithoutExtrasDoesNothing() {
        push("""{"id":3,"title":"Alarm","from":"HC-1","body":"Arm the alarm?","category":"YES_NO"}""")
        // An intent with the positive action but no extras leaves the notification posted and
        // starts no service.
        PushBroadcastReceiver().onReceive(app, Intent(app, PushBroadcastReceiver::class.java).setAction("ACTION_POSITIVE"))
        assertEquals("Alarm (HC-1)", posted(3)!!.extras.getString(Notification.EXTRA_TITLE))
        assertNull(shadowOf(app).peekNextStartedService())
        press(3, 1)
        assertNull(posted(3))
        assertNull(shadowOf(app).peekNextStartedService())
    }

    @Test fun buttonTextsFollowTheCategoryAndAMessageWithoutOneHasNone() {
        // A null category is interpolated as the literal null, giving {"id":1,"category":null};
        // any other category is quoted.
        fun message(category: String?) = Gson().fromJson("""{"id":1,"category":${category?.let { "\"$it\"" }}}""", PushMessage::class.java)
        val res = app.resources
        for (m in listOf(message(null), message("OK_ONLY"))) {
            // Neither a missing category nor OK_ONLY has a branch for button texts, so both
            // getters throw.
            assertThrows(NoWhenBranchMatchedException::class.java) { m.getPositiveButtonText(res) }
            assertThrows(NoWhenBranchMatchedException::class.java) { m.getNegativeButtonText(res) }
        }
        // So a push without a category throws to JS and posts nothing.
        assertThrows(NoWhenBranchMatchedException::class.java) { push("""{"id":5,"title":"T","from":"F","body":"B"}""") }
        assertNull(posted(5))
    }
}
