/*
 * Offers a duration from 1 to 24 hours for the zone passed in, stores the picked value with
 * setTime and moves on to HeatingZoneProgressActivity. It reuses the picker layout and forwards
 * accepted child results to its caller the same way the temperature picker does.
 */
package com.ralmefen.homecenter.wear.heatingZones;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralmefen.homecenter.R;
import com.ralmefen.homecenter.wear.BaseActivity;
import com.ralmefen.homecenter.wearcommons.model.WearUpdatedHeatingZone;

import java.util.ArrayList;

public class TimePickerActivity extends BaseActivity {

    private WearUpdatedHeatingZone heatingZone;
    /**
     * The initial empty list is replaced in onCreate before the adapter sees it.
     */
    private ArrayList<PickerItem> hours = new ArrayList<>();

    public ArrayList<PickerItem> loadHours() {
        ArrayList<PickerItem> hours = new ArrayList<>();
        // Fixed range with both ends included, giving 24 items labelled with "h".
        for (int i = 1; i <= 24; i++) {
            hours.add(new PickerItem(i, "h"));
        }
        return hours;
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
        hours = loadHours();
        PickerItemListener listener = new PickerItemListener() {
            @Override public void onItemSelected(PickerItem item) {
                Intent intent = new Intent(getApplicationContext(), HeatingZoneProgressActivity.class);
                // Only the manual path reaches this screen, so the zone now carries mode,
                // temperature and time when it goes to the progress screen.
                heatingZone.setTime(item.getTime());
                intent.putExtra("extra_updated_heating_zone", heatingZone);
                startActivityForResult(intent, ActivityResultChecker.REQUEST_CODE);
            }
        };
        TimeAdapter timeAdapter = new TimeAdapter(LayoutInflater.from(this), hours, listener);
        RecyclerView hourList = findViewById(R.id.listView);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        hourList.setAdapter(timeAdapter);
        hourList.setLayoutManager(layoutManager);
    }
}
