/*
 * Timeout error carrying the locally resolved connection error text.
 */
package com.ralmefen.homecenter.bridge.errors

import com.ralmefen.homecenter.errors.AppError

class BridgeTimeOutError(message: String) : AppError(message)
