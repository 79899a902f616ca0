package com.ralmefen.homecenter.utils

/**
 * Lets callers write String.empty() for an empty string.
 */
fun String.Companion.empty() = ""
