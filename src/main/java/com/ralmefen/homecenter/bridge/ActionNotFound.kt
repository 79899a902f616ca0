package com.ralmefen.homecenter.bridge

import com.ralmefen.homecenter.errors.TranslatedError
import com.ralmefen.homecenter.utils.empty
import com.google.gson.JsonArray

/**
 * Returned when no pending action matches a request id; its callback ignores both outcomes.
 */
class ActionNotFound : Action {
    override fun buildParams(): JsonArray {
        return JsonArray()
    }

    override val callback: AsyncCallback<Any, TranslatedError>
        get() = object : AsyncCallback<Any, TranslatedError> {
            override fun onFailure(error: TranslatedError) {
            }
            override fun onSuccess(result: Any) {
            }
        }

    // Empty method name, as this action is never sent.
    override val method: String
        get() = String.empty()
}
