/*
 * Bridge error that ErrorFactory builds for the ACCEPTANCE_NEEDED code.
 */
package com.ralmefen.homecenter.bridge.errors

import com.ralmefen.homecenter.errors.AppError

class AcceptanceError(message: String): AppError(message)
