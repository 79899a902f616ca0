/*
 * Bridge error that ErrorFactory builds for the PARSING_ERROR code.
 */
package com.ralmefen.homecenter.bridge.errors

import com.ralmefen.homecenter.errors.AppError

class ParsingError(message: String) : AppError(message)
