/*
 * Declares a small key-value storage contract for booleans and strings, with caller-supplied
 * defaults on reads and removal by key.
 */
package com.ralmefen.homecenter.persistence

interface KeyValuePersistence {
    fun saveBoolean(key : String, value : Boolean) : Boolean
    fun getBoolean(key : String, defaultValue : Boolean) : Boolean
    fun getString(key : String, defaultValue : String) : String
    fun saveString(key: String, value:String) : Boolean
    fun remove(key : String)
}
