/*
 * Base for the concrete errors, which expose their constructor text as message.
 */
package com.ralmefen.homecenter.errors

open class AppError protected constructor(private val errorMessage: String) : TranslatedError {

    override val message: String
        get() = errorMessage
}
