/*
 * Reports whether this is a debug build; it always answers false.
 */
package com.ralmefen.homecenter.helpers

object BuildConfigUtil {
    fun isDebug(): Boolean {
        return false
    }
}
