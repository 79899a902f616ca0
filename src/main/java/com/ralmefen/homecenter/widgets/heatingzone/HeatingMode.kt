/*
 * Lists the three heating modes. Each pairs a white widget icon with a blue in-app icon, and Gson
 * maps JSON names such as "Manual" onto the constants.
 */
package com.ralmefen.homecenter.widgets.heatingzone

import com.ralmefen.homecenter.R
import com.google.gson.annotations.SerializedName

enum class HeatingMode(val widgetDrawableId: Int, val appDrawableId: Int) {

    @SerializedName("Manual") MANUAL(R.drawable.ic_heating_manual_white, R.drawable.ic_heating_manual_blue),
    @SerializedName("Vacation") VACATION(R.drawable.ic_heating_vacation_white, R.drawable.ic_heating_vacation_blue),
    @SerializedName("Schedule") SCHEDULE(R.drawable.ic_heating_schedule_white, R.drawable.ic_heating_schedule_blue)
}
