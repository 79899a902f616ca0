/*
 * Represents a temperature picker row shown as the number followed by degreeType; for example, 21
 * and "C" give "21C".
 */
package com.ralmefen.homecenter.ui.barrelPicker

class TemperatureSelectionItem(val temperature: Int, private val degreeType: String): ISelectionItem {
    override fun toBarrelPickerFormat(): String = "$temperature${degreeType}"

    /**
     * Both fields count, so the same temperature with a different degreeType is a different item
     * to BarrelPicker's indexOf lookup.
     */
    override fun equals(other: Any?): Boolean =
            this === other || (other is TemperatureSelectionItem
                    && temperature == other.temperature
                    && degreeType == other.degreeType)

    override fun hashCode(): Int {
        var result = temperature
        result = 31 * result + degreeType.hashCode()
        return result
    }

    override fun toString(): String {
        return "TemperatureSelectionItem(temperature=$temperature, degreeType=$degreeType)"
    }
}
