/*
 * Extends WearMessage with a Fahrenheit flag: success, body and error message go to the superclass
 * constructor, and only the flag is kept here.
 */
package com.ralmefen.homecenter.wearcommons.model;

public class HeatingZoneListMessage extends WearMessage {

    private boolean isFahrenheit;

    public HeatingZoneListMessage(boolean success, String body, boolean isUnitFahrenheit, String errorMessage) {
        super(success, body, errorMessage);
        this.isFahrenheit = isUnitFahrenheit;
    }

    public boolean isFahrenheit() {
        return isFahrenheit;
    }
}
