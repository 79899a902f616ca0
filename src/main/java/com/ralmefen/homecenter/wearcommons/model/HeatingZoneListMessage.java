package com.ralmefen.homecenter.wearcommons.model;

/**
 * Carries the temperature unit beside the message body. The zones inside the body need this flag
 * to be shown in the right unit.
 */
public class HeatingZoneListMessage extends WearMessage {

    private boolean isFahrenheit;

    public HeatingZoneListMessage(boolean isEnabled, String capability, boolean isUnitFahrenheit, String body) {
        super(isEnabled, capability, body);
        this.isFahrenheit = isUnitFahrenheit;
    }

    public boolean isFahrenheit() {
        return isFahrenheit;
    }
}
