/*
 * Holds one heating zone's state. Name, mode and temperature type may be null.
 */
package com.ralmefen.homecenter.widgets.heatingzone

data class HeatingZone(
        val id: Int,
        val name: String?,
        val mode: HeatingMode?,
        val timestamp: Long,
        val temperature: Double,
        val temperatureType: TemperatureType?
)
