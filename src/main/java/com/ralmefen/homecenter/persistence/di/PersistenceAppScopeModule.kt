/*
 * Registers with Koin one app-wide SharedPreferencesPersistence, built on the Android context, as
 * the KeyValuePersistence binding.
 */
package com.ralmefen.homecenter.persistence.di

import com.ralmefen.homecenter.persistence.KeyValuePersistence
import com.ralmefen.homecenter.persistence.SharedPreferencesPersistence

import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

val persistenceAppScopeModule = module {
    single<KeyValuePersistence> { SharedPreferencesPersistence(androidContext()) }
}
