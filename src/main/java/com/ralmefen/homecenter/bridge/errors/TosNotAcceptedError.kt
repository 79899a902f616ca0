/*
 * Bridge error that ErrorFactory builds for the TOS_NOT_ACCEPTED code.
 */
package com.ralmefen.homecenter.bridge.errors

import com.ralmefen.homecenter.errors.AppError

class TosNotAcceptedError(message: String): AppError(message)
