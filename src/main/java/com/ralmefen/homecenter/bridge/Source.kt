/*
 * Names the origins of bridge requests, each with a string resource id.
 */
package com.ralmefen.homecenter.bridge

import com.ralmefen.homecenter.R

enum class Source(val resId: Int) {
    WIDGET(R.string.widget),
    WATCH(R.string.watch),
    NOTIFICATION(R.string.notification),
    GEOFENCING(R.string.geofencing)
}
