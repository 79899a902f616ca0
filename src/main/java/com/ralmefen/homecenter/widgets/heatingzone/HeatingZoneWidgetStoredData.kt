/*
 * Stores a heating-zone snapshot for one widget, linked to the hub serial and login it was saved
 * under. This lets the BaseWidgetStoredData fields be handled generically.
 */
package com.ralmefen.homecenter.widgets.heatingzone

import com.ralmefen.homecenter.widgets.base.BaseWidgetStoredData

data class HeatingZoneWidgetStoredData(
        override val widgetId: Int,
        val heatingZoneId: Int,
        override val hcSerial: String?,
        override val login: String?,
        val name: String?,
        val mode: HeatingMode?,
        val timestamp: Long,
        val temperature: Double,
        val temperatureType: TemperatureType?
) : BaseWidgetStoredData
