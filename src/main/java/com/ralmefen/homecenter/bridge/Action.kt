/*
 * Names a bridge method, its JSON parameters, and the callback receiving its outcome.
 */
package com.ralmefen.homecenter.bridge

import com.ralmefen.homecenter.errors.TranslatedError
import com.google.gson.JsonArray

interface Action {
    val callback: AsyncCallback<Any, TranslatedError>
    val method: String
    fun buildParams(): JsonArray
}
