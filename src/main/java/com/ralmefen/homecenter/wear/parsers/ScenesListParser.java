package com.ralmefen.homecenter.wear.parsers;

import com.ralmefen.homecenter.wear.events.ScenesDownloadedEvent;
import com.ralmefen.homecenter.wearcommons.model.ScenesList;

import common.core.util.json.JsonHelper;

/**
 * Reads the scenes out of a successful /SCENES reply, whose body is the phone's ScenesList.
 */
public class ScenesListParser {

    public static ScenesList parse(ScenesDownloadedEvent event) {
        // Call only for a successful reply; the body must be a ScenesList in JSON.
        return JsonHelper.getGson().fromJson(event.getMessage().getBody(), ScenesList.class);
    }
}
