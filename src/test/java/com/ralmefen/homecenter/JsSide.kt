package com.ralmefen.homecenter

import android.app.Application
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.soloader.SoLoader
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.ralmefen.homecenter.bridge.BackgroundTaskBridge
import com.ralmefen.homecenter.bridge.HcBridgeTask
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

/**
 * Base of the tests that run the phone app as Android creates it, with its Koin modules.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
abstract class AppTest {
    lateinit var app: Application

    @Before fun start() {
        // SoLoader.init in MainApplication.onCreate needs Android's native library directory.
        SoLoader.setInTestMode()
        // With LazyLoad.ON the application, and so Koin, is made on this first access.
        app = RuntimeEnvironment.getApplication()
    }

    /**
     * Koin is global, and starting it twice throws, so each test's application needs it stopped.
     */
    @After fun stop() = stopKoin()
}

/**
 * Does the JS side's part, which cannot run here: reads the request that the app started HcBridgeTask with and
 * replies through BackgroundTaskBridge, as the JS task would.
 */
object Js {
    private val app: Application get() = RuntimeEnvironment.getApplication()

    fun nextRequest(): JsonObject {
        // This takes the oldest started service not yet taken. If none was started, the assertion
        // below fails.
        val intent = shadowOf(app).nextStartedService
        assertEquals(HcBridgeTask::class.java.name, intent.component?.className)
        return JsonParser.parseString(intent.getStringExtra("body")).asJsonObject
    }

    fun reply(response: String) = BackgroundTaskBridge(ReactApplicationContext(app)).handleJsResponse(response)

    /**
     * it["id"] is a JSON element, so a numeric id goes in unquoted and the bridge matches the
     * reply to its request.
     */
    fun answer(result: String): JsonObject = nextRequest().also { reply("""{"id":${it["id"]},"result":$result}""") }

    /**
     * code and message go into the JSON as they are, so they must not contain quotes.
     */
    fun fail(code: String, message: String): JsonObject =
        nextRequest().also { reply("""{"id":${it["id"]},"result":null,"error":{"code":"$code","message":"$message"}}""") }
}
