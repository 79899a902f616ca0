/*
 * An AppError subtype that adds nothing beyond the message it is given.
 */
package com.ralmefen.homecenter.widgets.scene.errors

import com.ralmefen.homecenter.errors.AppError

class SceneNotFoundError(message: String) : AppError(message)
