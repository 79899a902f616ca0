package com.ralmefen.homecenter.wear.events;

import com.ralmefen.homecenter.wearcommons.model.WearMessage;

/**
 * The phone's answer to /GET_WEAR_APP_ACCEPTANCE; on success its body is a WearAppAcceptance.
 */
public class WearAcceptanceEvent {

    /**
     * Posted on the default EventBus, so only a resumed BaseActivity receives it.
     */
    private final WearMessage message;

    public WearAcceptanceEvent(WearMessage message) {
        this.message = message;
    }

    public WearMessage getMessage() {
        return message;
    }
}
