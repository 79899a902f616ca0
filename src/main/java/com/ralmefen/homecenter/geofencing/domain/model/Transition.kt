/*
 * Names the kinds of geofence crossing an event can carry, plus Unknown.
 */
package com.ralmefen.homecenter.geofencing.domain.model

enum class Transition { Enter, Exit, Dwell, Unknown }
