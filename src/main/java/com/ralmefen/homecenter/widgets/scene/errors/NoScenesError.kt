/*
 * An AppError that the scene selection screen maps to its no-scenes message.
 */
package com.ralmefen.homecenter.widgets.scene.errors

import com.ralmefen.homecenter.errors.AppError

class NoScenesError(message: String) : AppError(message)
