/*
 * Implements the key-value contract on the app's default Android shared preferences, which are
 * loaded lazily on first access, so building the object does not touch storage.
 */
package com.ralmefen.homecenter.persistence

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

class SharedPreferencesPersistence(val context: Context) : KeyValuePersistence {
    private val androidPreferences: SharedPreferences by lazy {
        PreferenceManager.getDefaultSharedPreferences(context)
    }

    override fun getBoolean(key: String, defaultValue: Boolean): Boolean =
        androidPreferences.getBoolean(key, defaultValue)

    /**
     * Saves with commit, which writes synchronously and returns whether the write succeeded;
     * saveString works the same way.
     */
    override fun saveBoolean(key: String, value: Boolean): Boolean =
        androidPreferences.edit().putBoolean(key, value).commit()

    /**
     * Falls back to defaultValue if the stored string comes back null.
     */
    override fun getString(key: String, defaultValue: String): String =
        androidPreferences.getString(key, defaultValue) ?: defaultValue

    /**
     * Uses apply, so the removal is written in the background and, unlike the save methods,
     * reports no success result.
     */
    override fun remove(key: String) {
        androidPreferences.edit().remove(key).apply()
    }

    override fun saveString(key: String, value: String): Boolean =
        androidPreferences.edit().putString(key, value).commit()
}
