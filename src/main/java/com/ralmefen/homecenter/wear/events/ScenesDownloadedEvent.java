package com.ralmefen.homecenter.wear.events;

import com.ralmefen.homecenter.wearcommons.model.WearMessage;

/**
 * The phone's /SCENES reply; on success its body is a ScenesList.
 */
public class ScenesDownloadedEvent {

    /**
     * The body is JSON text, read by ScenesListParser.
     */
    private final WearMessage message;

    public ScenesDownloadedEvent(WearMessage message) {
        this.message = message;
    }

    public WearMessage getMessage() {
        return message;
    }
}
