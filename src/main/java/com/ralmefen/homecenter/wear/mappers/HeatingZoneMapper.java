package com.ralmefen.homecenter.wear.mappers;

import com.ralmefen.homecenter.wear.events.HeatingZonesEvent;
import com.ralmefen.homecenter.wearcommons.model.HeatingZoneList;
import com.ralmefen.homecenter.wearcommons.model.HeatingZoneViewModel;

import java.util.List;

import common.core.util.json.JsonHelper;

/**
 * Reads the zones out of a successful /HEATING_ZONES reply, whose body is the phone's
 * HeatingZoneList.
 */
public class HeatingZoneMapper {

    public static List<HeatingZoneViewModel> mapZones(HeatingZonesEvent event) {
        // Call only for a successful reply; the body must be a HeatingZoneList in JSON.
        return JsonHelper.getGson().fromJson(event.getMessage().getBody(), HeatingZoneList.class).getZones();
    }
}
