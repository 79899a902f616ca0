/*
 * Carries a list of heating zone view models with a flag telling whether their temperatures are in
 * Fahrenheit; setters let either be replaced after construction.
 */
package com.ralmefen.homecenter.wearcommons.model;

import java.util.List;

public class HeatingZoneList {


    private List<HeatingZoneViewModel> zones;
    private boolean isFahrenheit;

    public HeatingZoneList(List<HeatingZoneViewModel> list, boolean isUnitFahrenheit) {
        // The list reference is stored as passed, so later changes the caller makes to that list
        // show through getZones.
        this.zones = list;
        this.isFahrenheit = isUnitFahrenheit;
    }

    public List<HeatingZoneViewModel> getZones() {
        return zones;
    }

    public void setZones(List<HeatingZoneViewModel> list) {
        this.zones = list;
    }

    public boolean getFahrenheit() {
        return isFahrenheit;
    }

    public void setFahrenheit(boolean fahrenheit) {
        isFahrenheit = fahrenheit;
    }
}
