/*
 * Declares two Koin modules that wire the app's services into a dependency graph, each binding
 * created lazily on first request and then shared. Arguments written as get() are resolved by Koin
 * from other bindings by parameter type, so each needed type must be bound in a loaded module or
 * creation fails. Bindings using androidContext() need the Android context supplied when Koin
 * starts.
 */
package com.ralmefen.homecenter.di

import com.ralmefen.homecenter.R
import com.ralmefen.homecenter.adapters.AndroidTextResolver
import com.ralmefen.homecenter.adapters.TextResolver
import com.ralmefen.homecenter.bridge.BridgeActionDispatcher
import com.ralmefen.homecenter.bridge.BridgeActionDispatcherImpl
import com.ralmefen.homecenter.bridge.BridgeActionStore
import com.ralmefen.homecenter.bridge.JsResponseHandler
import com.ralmefen.homecenter.bridge.RpcCommunication
import com.ralmefen.homecenter.bridge.RpcIntentCommunication
import com.ralmefen.homecenter.errors.ErrorFactory
import com.ralmefen.homecenter.geofencing.GeofencingManager
import com.ralmefen.homecenter.geofencing.HcGeofenceEventHandler
import com.ralmefen.homecenter.geofencing.domain.GeofenceEventHandler
import com.ralmefen.homecenter.geofencing.domain.model.GeofencingConfig
import com.ralmefen.homecenter.hc.HcRepository
import com.ralmefen.homecenter.hc.HcRepositoryAdapter
import com.ralmefen.homecenter.notifications.NotificationsHelper
import com.ralmefen.homecenter.notifications.PushReceiver
import com.ralmefen.homecenter.wear.MobileMessageApi
import com.ralmefen.homecenter.wear.WearableApi
import com.ralmefen.homecenter.wear.WearableApiModel
import com.ralmefen.homecenter.wear.WearableListener
import com.ralmefen.homecenter.wear.WearableMessagesHandler
import com.ralmefen.homecenter.widgets.WidgetHelper
import com.ralmefen.homecenter.widgets.WidgetRepository
import com.ralmefen.homecenter.widgets.WidgetRepositoryAdapter
import com.ralmefen.homecenter.widgets.heatingzone.HeatingZoneWidgetView
import com.ralmefen.homecenter.widgets.scene.SceneWidgetView
import com.ralmefen.homecenter.utils.ApplicationSchedulers
import com.google.gson.Gson
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

/**
 * Interface bindings such as TextResolver and RpcCommunication let consumers ask for the abstract
 * type while this module picks the implementation.
 */
val appScopeModule = module {
    single<TextResolver> { AndroidTextResolver(androidContext()) }
    single { ErrorFactory(get()) }
    single<BridgeActionDispatcher> { BridgeActionDispatcherImpl(get()) }
    single<JsResponseHandler> { JsResponseHandler() }
    single<BridgeActionStore> { BridgeActionStore(get()) }
    single<WidgetRepository> { WidgetRepositoryAdapter(get(), get()) }
    single<HcRepository> { HcRepositoryAdapter(get()) }
    single<RpcCommunication> { RpcIntentCommunication() }
    single { WidgetHelper() }
    // Both widget views pull three further dependencies from the graph and live as single
    // instances for the app's lifetime.
    single { SceneWidgetView(androidContext(), get(), get(), get()) }
    single { HeatingZoneWidgetView(androidContext(), get(), get(), get()) }

    // Registers the existing ApplicationSchedulers object itself, so every lookup returns that
    // same instance.
    single<ApplicationSchedulers> { ApplicationSchedulers }

    // This binding and the WearableApi one below each build their own MobileMessageApi, so
    // requesting the concrete type and the interface yields two separate objects.
    single { MobileMessageApi(androidContext()) }

    single<WearableListener> { WearableMessagesHandler() }
    single<WearableApi> { MobileMessageApi(androidContext()) }

    single { WearableApiModel() }

    single { PushReceiver() }
    single { NotificationsHelper() }

    single { GeofencingManager(androidContext()) }
}

/**
 * Supplies the geofencing event handler, a shared Gson instance and the geofencing configuration.
 */
val geofencingModuleExpectations = module {
    single<GeofenceEventHandler> { HcGeofenceEventHandler() }
    single { Gson() }

    // Built once, reading the app name and geofencing strings from resources on first request.
    single {
        GeofencingConfig(
                androidContext().resources.getString(R.string.app_name),
                androidContext().resources.getString(R.string.geofencing),
                R.mipmap.ic_notification,
                60000L
        )
    }
}
