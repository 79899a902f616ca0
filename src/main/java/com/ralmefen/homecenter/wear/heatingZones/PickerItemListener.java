/*
 * Receives the PickerItem whose row was tapped in a PickerAdapter.
 */
package com.ralmefen.homecenter.wear.heatingZones;

public interface PickerItemListener {

    void onItemSelected(PickerItem item);
}
