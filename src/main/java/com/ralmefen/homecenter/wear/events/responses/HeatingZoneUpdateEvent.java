package com.ralmefen.homecenter.wear.events.responses;

import com.ralmefen.homecenter.wearcommons.model.HeatingZoneViewModel;

/**
 * The outcome of /SET_HEATING_ZONE: the zone as the phone now reports it, or null on failure.
 */
public class HeatingZoneUpdateEvent {

    private final boolean success;
    /**
     * Meaningful only when success is false; updatedZone is then null.
     */
    private final String errorMessage;
    private final HeatingZoneViewModel updatedZone;

    public HeatingZoneUpdateEvent(boolean success, String errorMessage, HeatingZoneViewModel updatedZone) {
        this.success = success;
        this.errorMessage = errorMessage;
        this.updatedZone = updatedZone;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public HeatingZoneViewModel getUpdatedZone() {
        return updatedZone;
    }
}
