/*
 * A PickerAdapter given temperature items; each row shows a value with its unit.
 */
package com.ralmefen.homecenter.wear.heatingZones;

import android.view.LayoutInflater;

import java.util.List;

/**
 * The temperature picker's rows.
 */
public class TemperatureAdapter extends PickerAdapter {

    public TemperatureAdapter(LayoutInflater inflater, List<PickerItem> temperatures, PickerItemListener listener) {
        super(inflater, temperatures, listener);
    }
}
