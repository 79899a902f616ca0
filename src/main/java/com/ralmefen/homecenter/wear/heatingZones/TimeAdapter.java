/*
 * A PickerAdapter given hour items; PickerItem.getTime turns the chosen one into seconds.
 */
package com.ralmefen.homecenter.wear.heatingZones;

import android.view.LayoutInflater;

import java.util.List;

/**
 * The time picker's rows.
 */
public class TimeAdapter extends PickerAdapter {

    public TimeAdapter(LayoutInflater inflater, List<PickerItem> hours, PickerItemListener listener) {
        super(inflater, hours, listener);
    }
}
