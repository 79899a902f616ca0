package com.ralmefen.homecenter.wear.events;

import com.ralmefen.homecenter.wearcommons.model.HeatingZoneListMessage;

/**
 * The phone's /HEATING_ZONES reply; on success its body is a HeatingZoneList.
 */
public class HeatingZonesEvent {

    /**
     * Unlike the other reply events, this one carries a HeatingZoneListMessage rather than a plain
     * WearMessage.
     */
    private final HeatingZoneListMessage message;

    public HeatingZonesEvent(HeatingZoneListMessage message) {
        this.message = message;
    }

    public HeatingZoneListMessage getMessage() {
        return message;
    }
}
