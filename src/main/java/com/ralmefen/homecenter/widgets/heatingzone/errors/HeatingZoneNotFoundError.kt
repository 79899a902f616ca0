/*
 * Exception type that passes its message straight to the AppError constructor.
 */
package com.ralmefen.homecenter.widgets.heatingzone.errors

import com.ralmefen.homecenter.errors.AppError

class HeatingZoneNotFoundError(message: String) : AppError(message)
