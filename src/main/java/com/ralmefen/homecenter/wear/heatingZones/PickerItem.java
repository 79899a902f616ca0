package com.ralmefen.homecenter.wear.heatingZones;

/**
 * One choice of a picker: a whole number with its unit, e.g. 21 and "°", or 3 and "h".
 */
public class PickerItem {

    private final int value;
    private final String unit;

    public PickerItem(int value, String unit) {
        this.value = value;
        this.unit = unit;
    }

    /**
     * The value as it stands; the unit is not checked.
     */
    public Double getTemperature() {
        return (double) value;
    }

    /**
     * The value read as hours, in seconds, the unit the phone's setManual takes (as the phone's
     * own time picker sends it).
     */
    public Integer getTime() {
        // Example: 3 becomes 10800 seconds.
        return value * 3600;
    }

    public String getLabel() {
        return value + unit;
    }
}
