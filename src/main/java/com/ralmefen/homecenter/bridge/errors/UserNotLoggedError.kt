/*
 * Bridge error that ErrorFactory builds for the USER_NOT_LOGGED code.
 */
package com.ralmefen.homecenter.bridge.errors

import com.ralmefen.homecenter.errors.AppError

class UserNotLoggedError(message: String) : AppError(message)
