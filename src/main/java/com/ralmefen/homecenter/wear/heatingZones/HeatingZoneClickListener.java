/*
 * Told which zone's row was tapped in HeatingZoneAdapter.
 */
package com.ralmefen.homecenter.wear.heatingZones;

import com.ralmefen.homecenter.wearcommons.model.HeatingZoneViewModel;

public interface HeatingZoneClickListener {

    void onZoneClicked(HeatingZoneViewModel zone);
}
