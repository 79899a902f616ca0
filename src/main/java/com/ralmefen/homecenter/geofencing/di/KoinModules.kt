/*
 * Registers the geofencing services as Koin singletons, so every injection, such as the bridge's
 * `by inject()` properties, receives one shared instance per service.
 */
package com.ralmefen.homecenter.geofencing.di

import com.ralmefen.homecenter.geofencing.application.GeofencingApplicationService
import com.ralmefen.homecenter.geofencing.application.GeofencingPersistence
import com.ralmefen.homecenter.geofencing.domain.GeofencingDomainService

import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

val geofencingAppScopeModule = module {
    single { GeofencingDomainService() }
    // Resolving `androidContext()` requires an Android context to have been given when Koin was
    // started.
    single { GeofencingApplicationService(androidContext()) }
    single { GeofencingPersistence() }
}
