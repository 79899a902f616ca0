/*
 * Drives BridgeActionDispatcher from Koin and plays the JS side with Js: requests are read from
 * the intent that starts HcBridgeTask, and replies go through BackgroundTaskBridge. The callback
 * stores every success and error in results in arrival order, so each test checks what a reply
 * turned into. The tests cover request shape and ids, matching replies by id, mapping error codes
 * to error classes, dropping stray replies, and the widget and terms flags in HcRepository.
 */
package com.ralmefen.homecenter.bridge

import android.content.Intent
import com.google.gson.JsonArray
import com.ralmefen.homecenter.AppTest
import com.ralmefen.homecenter.Js
import com.ralmefen.homecenter.bridge.errors.AcceptanceError
import com.ralmefen.homecenter.bridge.errors.ConnectionError
import com.ralmefen.homecenter.bridge.errors.ForbiddenError
import com.ralmefen.homecenter.bridge.errors.OtherError
import com.ralmefen.homecenter.bridge.errors.ParsingError
import com.ralmefen.homecenter.bridge.errors.TosNotAcceptedError
import com.ralmefen.homecenter.bridge.errors.UserNotLoggedError
import com.ralmefen.homecenter.errors.TranslatedError
import com.ralmefen.homecenter.hc.HcRepository
import com.ralmefen.homecenter.widgets.heatingzone.errors.HeatingZoneNotFoundError
import com.ralmefen.homecenter.widgets.heatingzone.errors.NoHeatingZonesError
import com.ralmefen.homecenter.widgets.scene.actions.GetScenesAction
import com.ralmefen.homecenter.widgets.scene.actions.GetScenesActionResponse
import com.ralmefen.homecenter.widgets.scene.actions.RunSceneAction
import com.ralmefen.homecenter.widgets.scene.errors.NoScenesError
import com.ralmefen.homecenter.widgets.scene.errors.SceneNotFoundError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class BridgeTest : AppTest() {

    /**
     * Gets both successes and TranslatedErrors, in the order the replies complete.
     */
    private val results = mutableListOf<Any>()
    private val callback = object : AsyncCallback<Any, TranslatedError> {
        override fun onSuccess(result: Any) { results.add(result) }
        override fun onFailure(error: TranslatedError) { results.add(error) }
    }
    /**
     * Getters delay the Koin lookup until the test body runs, after AppTest has started the app
     * and Koin.
     */
    private val dispatcher get() = GlobalContext.get().get<BridgeActionDispatcher>()
    private val hcRepository get() = GlobalContext.get().get<HcRepository>()

    @Test fun requestGoesToHcBridgeTaskAndTheReplyIsParsedForItsAction() {
        // Two dispatches start two requests, which are read back in dispatch order.
        dispatcher.dispatch(Source.WIDGET, GetScenesAction(callback))
        dispatcher.dispatch(Source.WATCH, RunSceneAction(12, callback))
        val scenes = Js.nextRequest()
        assertEquals("""{"method":"getScenes","params":[],"id":${scenes["id"]},"source":"widget"}""", scenes.toString())
        val run = Js.nextRequest()
        assertEquals(JsonArray().apply { add(12) }, run["params"])
        assertEquals("watch", run["source"].asString)
        // Ids come from a counter, so the second request's id is the first's plus one.
        assertEquals(scenes["id"].asInt + 1, run["id"].asInt)

        // Answering the second request first shows that replies are matched by id, not by order.
        Js.reply("""{"id":${run["id"]},"result":true}""")
        Js.reply("""{"id":${scenes["id"]},"result":{"scenes":[{"name":"Morning","id":3,"path":"scene"},{"name":"Night","id":4}],"hcSerial":"HC-1","login":"anna","apiVersion":"api5000"}}""")
        // A successful RunSceneAction hands its callback Unit.
        assertEquals(Unit, results[0])
        val response = results[1] as GetScenesActionResponse
        // The second scene has no path, and it still parses.
        assertEquals(listOf("Morning", "Night"), response.scenes.map { it.name })
        assertEquals("HC-1", response.hcSerial)
    }

    @Test fun errorReplyBecomesTheErrorOfItsCodeWithTheBridgesMessage() {
        // The lowercase "no_scenes" and an unknown code both become OtherError, so codes match
        // exactly and any code not listed falls back to OtherError.
        val errors = mapOf(
            "CONNECTION_FAILURE" to ConnectionError::class, "TOS_NOT_ACCEPTED" to TosNotAcceptedError::class,
            "USER_NOT_LOGGED" to UserNotLoggedError::class, "NO_HEATING_ZONES" to NoHeatingZonesError::class,
            "HEATING_ZONE_NOT_FOUND" to HeatingZoneNotFoundError::class, "FORBIDDEN_FAILURE" to ForbiddenError::class,
            "NO_SCENES" to NoScenesError::class, "SCENE_NOT_FOUND" to SceneNotFoundError::class,
            "PARSING_ERROR" to ParsingError::class, "ACCEPTANCE_NEEDED" to AcceptanceError::class,
            "no_scenes" to OtherError::class, "SOMETHING_NEW" to OtherError::class
        )
        errors.forEach { (code, errorClass) ->
            dispatcher.dispatch(Source.WIDGET, RunSceneAction(1, callback))
            Js.fail(code, "message of $code")
            // Removing each result keeps results empty for the next code.
            val error = results.removeAt(0) as TranslatedError
            assertEquals(code, errorClass, error::class)
            assertEquals("message of $code", error.message)
        }
    }

    /**
     * Results come in dispatch order: a failure, then "false", which still succeeds, then an
     * object with only hcSerial, which parses, then an array, which is a ParsingError, then a null
     * result with no error, which becomes OtherError with a fixed message.
     */
    @Test fun resultThatIsNullFailsAndAnyOtherResultSucceeds() {
        dispatcher.dispatch(Source.WIDGET, RunSceneAction(1, callback))
        Js.fail("FORBIDDEN_FAILURE", "no")
        dispatcher.dispatch(Source.WIDGET, RunSceneAction(1, callback))
        Js.answer("false")
        dispatcher.dispatch(Source.WIDGET, GetScenesAction(callback))
        Js.answer("""{"hcSerial":"HC-1"}""")
        dispatcher.dispatch(Source.WIDGET, GetScenesAction(callback))
        Js.answer("""[1, 2]""")
        dispatcher.dispatch(Source.WIDGET, RunSceneAction(1, callback))
        Js.answer("null")
        assertTrue(results[0] is ForbiddenError)
        assertEquals(Unit, results[1])
        assertTrue(results[2] is GetScenesActionResponse)
        assertTrue(results[3] is ParsingError)
        assertEquals(OtherError::class to "Something went wrong", results[4].let { it::class to (it as TranslatedError).message })
    }

    @Test fun repliesForAnUnknownOrAnsweredIdAndUnparseableRepliesAreDropped() {
        // Cleared first, so the check below shows that unmatched replies never touch the flag.
        hcRepository.setToSAccepted(false)
        dispatcher.dispatch(Source.WIDGET, RunSceneAction(1, callback))
        val id = Js.nextRequest()["id"].asInt
        // An unknown id, truncated JSON and text that is not JSON all reach no callback.
        Js.reply("""{"id":${id + 100},"result":true}""")
        Js.reply("""{"id":$id,"result":tru""")
        Js.reply("not json at all {")
        assertTrue(results.isEmpty())
        assertFalse(hcRepository.isToSAccepted())

        Js.reply("""{"id":$id,"result":true}""")
        // Once an id has been answered, a later reply for it is dropped.
        Js.reply("""{"id":$id,"result":null,"error":{"code":"FORBIDDEN_FAILURE","message":"again"}}""")
        assertEquals(listOf<Any>(Unit), results)
    }

    /**
     * Each matched reply sets both flags: TOS_NOT_ACCEPTED clears only terms, ACCEPTANCE_NEEDED
     * clears only widgets, and any other reply, success included, sets both true again.
     */
    @Test fun everyMatchedReplySetsTheWidgetAndTermsFlags() {
        fun flagsAfter(reply: () -> Unit): Pair<Boolean, Boolean> {
            dispatcher.dispatch(Source.WIDGET, RunSceneAction(1, callback))
            reply()
            return hcRepository.isWidgetsUsageAccepted() to hcRepository.isToSAccepted()
        }
        assertEquals(true to false, flagsAfter { Js.fail("TOS_NOT_ACCEPTED", "terms") })
        assertEquals(false to true, flagsAfter { Js.fail("ACCEPTANCE_NEEDED", "widgets") })
        assertEquals(true to true, flagsAfter { Js.fail("CONNECTION_FAILURE", "offline") })
        hcRepository.setWidgetUsageAccepted(false)
        assertEquals(true to true, flagsAfter { Js.answer("true") })
    }

    /**
     * The service is created through Robolectric; onStartCommand fails on the missing native
     * library, yet the foreground notification is posted before that.
     */
    @Test fun hcBridgeTaskGoesForegroundTitledFromTheSourceThenNeedsReactNativesNativeLibrary() {
        val intent = Intent(app, HcBridgeTask::class.java).putExtra("body", "{}").putExtra("source", "watch")
        val service = Robolectric.buildService(HcBridgeTask::class.java, intent).create().get()
        // Arguments.fromBundle makes a WritableNativeMap, whose library ships for Android only.
        assertThrows(UnsatisfiedLinkError::class.java) { service.onStartCommand(intent, 0, 1) }
        // "android.title" is the key of Notification.EXTRA_TITLE; the title follows the "watch"
        // source extra.
        assertEquals("Watch", shadowOf(service).lastForegroundNotification.extras.getString("android.title"))
    }
}
