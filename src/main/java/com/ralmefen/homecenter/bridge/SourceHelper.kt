/*
 * Turns a source key such as "widget" or "geofencing" into its localized display text from Android
 * resources, matching keys exactly; any other key resolves R.string.empty instead.
 */
package com.ralmefen.homecenter.bridge

import android.content.res.Resources

import com.ralmefen.homecenter.R

class SourceHelper {
    companion object {
        fun getTranslatedSource(resources: Resources, source: String): String {
            val resId = when (source) {
                "watch" -> Source.WATCH.resId
                "widget" -> Source.WIDGET.resId
                "notification" -> Source.NOTIFICATION.resId
                "geofencing" -> Source.GEOFENCING.resId
                else -> R.string.empty
            }

            return resources.getString(resId)
        }
    }
}
