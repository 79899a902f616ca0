package com.ralmefen.homecenter.errors

/**
 * Errors that can be read and translated to a user, to put some informative
 * text as a part of a message.
 */
interface TranslatedError {
    /**
     * Text shown to the user as part of a message.
     */
    val message: String
}
