/*
 * Describes a bridge call named "handleNotificationButtonClick" whose parameters are a one-element
 * JSON array holding the notification id; the result, or a TranslatedError, goes to the given
 * callback.
 */
package com.ralmefen.homecenter.notifications

import com.ralmefen.homecenter.bridge.Action
import com.ralmefen.homecenter.bridge.AsyncCallback
import com.ralmefen.homecenter.errors.TranslatedError
import com.google.gson.JsonArray

class HandleNotificationButtonClickAction(private val notificationId: Int, override val callback: AsyncCallback<Any, TranslatedError>) : Action {
    override val method: String = "handleNotificationButtonClick"

    override fun buildParams(): JsonArray {
        val params = JsonArray()
        params.add(notificationId)
        return params
    }
}
