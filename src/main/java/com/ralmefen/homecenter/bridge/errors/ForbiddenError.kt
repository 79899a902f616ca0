/*
 * Bridge error that ErrorFactory builds for the FORBIDDEN_FAILURE code.
 */
package com.ralmefen.homecenter.bridge.errors

import com.ralmefen.homecenter.errors.AppError

class ForbiddenError(message: String): AppError(message)
