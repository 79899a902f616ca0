/*
 * Checks that starting the app under Robolectric gives a MainApplication and starts Koin with
 * objects the background code needs.
 */
package com.ralmefen.homecenter

import com.ralmefen.homecenter.bridge.JsResponseHandler
import com.ralmefen.homecenter.geofencing.domain.GeofencingDomainService
import com.ralmefen.homecenter.wear.WearableApiModel
import com.ralmefen.homecenter.widgets.heatingzone.HeatingZoneWidgetView
import com.ralmefen.homecenter.widgets.scene.SceneWidgetView
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext

class AppStartTest : AppTest() {

    @Test fun applicationStartsKoinWithTheSinglesTheJobsUse() {
        assertTrue(app is MainApplication)
        val koin = GlobalContext.get()
        // Two lookups giving the same instance prove that JsResponseHandler is declared as a
        // single.
        assertSame(koin.get<JsResponseHandler>(), koin.get<JsResponseHandler>())
        // Koin throws when it cannot build a type, so each plain get is itself the check.
        koin.get<SceneWidgetView>()
        koin.get<HeatingZoneWidgetView>()
        koin.get<WearableApiModel>()
        koin.get<GeofencingDomainService>()
    }
}
