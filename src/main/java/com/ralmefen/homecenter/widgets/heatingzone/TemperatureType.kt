/*
 * Maps the "C" and "F" JSON values onto the zone's temperature unit.
 */
package com.ralmefen.homecenter.widgets.heatingzone

import com.google.gson.annotations.SerializedName

enum class TemperatureType {
    @SerializedName("C")
    CELSIUS,
    @SerializedName("F")
    FAHRENHEIT
}
