/*
 * Fallback error for unrecognized codes or responses without an error object.
 */
package com.ralmefen.homecenter.bridge.errors

import com.ralmefen.homecenter.errors.AppError

class OtherError(message: String) : AppError(message)
