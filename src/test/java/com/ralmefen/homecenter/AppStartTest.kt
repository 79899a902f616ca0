package com.ralmefen.homecenter

import com.facebook.soloader.SoLoader
import com.ralmefen.homecenter.bridge.JsResponseHandler
import com.ralmefen.homecenter.geofencing.domain.GeofencingDomainService
import com.ralmefen.homecenter.wear.WearableApiModel
import com.ralmefen.homecenter.widgets.heatingzone.HeatingZoneWidgetView
import com.ralmefen.homecenter.widgets.scene.SceneWidgetView
import org.junit.After
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class AppStartTest {
    @Before fun noNativeLibraries() = SoLoader.setInTestMode()
    @After fun stop() = stopKoin()

    @Test fun applicationStartsKoinWithTheSinglesTheJobsUse() {
        assertTrue(RuntimeEnvironment.getApplication() is MainApplication)
        val koin = GlobalContext.get()
        assertSame(koin.get<JsResponseHandler>(), koin.get<JsResponseHandler>())
        koin.get<SceneWidgetView>()
        koin.get<HeatingZoneWidgetView>()
        koin.get<WearableApiModel>()
        koin.get<GeofencingDomainService>()
    }
}
