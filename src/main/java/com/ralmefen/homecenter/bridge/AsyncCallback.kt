/*
 * Receives either a success result or a translated error.
 */
package com.ralmefen.homecenter.bridge

import com.ralmefen.homecenter.errors.TranslatedError

interface AsyncCallback<T, in E : TranslatedError> {
    fun onSuccess(result: T)
    fun onFailure(error: E)
}
