/*
 * Shows one selectable row per whole degree between the display preferences' minimum and maximum,
 * and on a tap stores that temperature in the zone received from the previous screen. The mode
 * already set on the zone picks the next step: MANUAL continues to TimePickerActivity, and any
 * other mode goes to HeatingZoneProgressActivity. Like the other pickers, it forwards a child
 * result that passes ActivityResultChecker.shouldPropagate back to its caller and finishes.
 */
package com.ralmefen.homecenter.wear.heatingZones;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralmefen.homecenter.R;
import com.ralmefen.homecenter.wear.BaseActivity;
import com.ralmefen.homecenter.wearcommons.model.HeatingZoneViewModel;
import com.ralmefen.homecenter.wearcommons.model.WearUpdatedHeatingZone;

import java.util.ArrayList;

import common.core.util.prefs.DisplayPrefs;

public class TemperaturePickerActivity extends BaseActivity {

    private ArrayList<PickerItem> temperatures;
    private WearUpdatedHeatingZone heatingZone;

    /**
     * Both bounds are inclusive, so a minimum of 5 and a maximum of 30 give 26 items from 5° to
     * 30°; if the minimum is above the maximum the list is empty.
     */
    public ArrayList<PickerItem> loadTemperatures() {
        int from = DisplayPrefs.getMinTemperature(getApplicationContext());
        int to = DisplayPrefs.getMaxTemperature(getApplicationContext());
        ArrayList<PickerItem> temperatures = new ArrayList<>();
        for (int i = from; i <= to; i++) {
            temperatures.add(new PickerItem(i, "°"));
        }
        return temperatures;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(ActivityResultChecker.shouldPropagate(requestCode, resultCode, data)) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picker);
        Bundle extras = getIntent().getExtras();
        heatingZone = (WearUpdatedHeatingZone) extras.get("extra_updated_heating_zone");
        temperatures = loadTemperatures();
        PickerItemListener listener = new PickerItemListener() {
            @Override public void onItemSelected(PickerItem item) {
                Intent intent;
                // equals is called on getMode(), so the zone must arrive with a mode set;
                // ModeSetActivity sets one before starting this screen.
                if (heatingZone.getMode().equals(HeatingZoneViewModel.Mode.MANUAL)) {
                    intent = new Intent(getApplicationContext(), TimePickerActivity.class);
                } else {
                    intent = new Intent(getApplicationContext(), HeatingZoneProgressActivity.class);
                }
                // The temperature is stored after the target screen is chosen but before putExtra,
                // so the next screen receives it.
                heatingZone.setTemperature(item.getTemperature());
                intent.putExtra("extra_updated_heating_zone", heatingZone);
                startActivityForResult(intent, ActivityResultChecker.REQUEST_CODE);
            }
        };
        TemperatureAdapter temperatureAdapter = new TemperatureAdapter(LayoutInflater.from(this), temperatures, listener);
        RecyclerView temperatureList = findViewById(R.id.listView);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        temperatureList.setAdapter(temperatureAdapter);
        temperatureList.setLayoutManager(layoutManager);
    }
}
