/*
 * Bridge error that ErrorFactory builds for the CONNECTION_FAILURE code.
 */
package com.ralmefen.homecenter.bridge.errors

import com.ralmefen.homecenter.errors.AppError

class ConnectionError(message: String) : AppError(message)
