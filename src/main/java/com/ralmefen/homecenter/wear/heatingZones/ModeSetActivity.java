/*
 * Lets the user pick a heating mode for the zone passed in under "extra_updated_heating_zone",
 * then passes that zone, with its mode set, to the next screen started for a result. Schedule goes
 * straight to HeatingZoneProgressActivity, while manual and vacation go to
 * TemperaturePickerActivity, which reads the mode to decide what follows. Results travel back up
 * the chain: when a child's result passes ActivityResultChecker.shouldPropagate, this screen
 * returns that same data with RESULT_OK and finishes.
 */
package com.ralmefen.homecenter.wear.heatingZones;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ralmefen.homecenter.R;
import com.ralmefen.homecenter.wear.BaseActivity;
import com.ralmefen.homecenter.wearcommons.model.HeatingZoneViewModel;
import com.ralmefen.homecenter.wearcommons.model.WearUpdatedHeatingZone;

public class ModeSetActivity extends BaseActivity {

    private WearUpdatedHeatingZone heatingZone;

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results that pass the check are forwarded; otherwise this screen stays open and the
        // user can choose a mode again.
        if(ActivityResultChecker.shouldPropagate(requestCode, resultCode, data)){
            setResult(RESULT_OK,data);
            finish();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_mode);
        Bundle extras = getIntent().getExtras();
        heatingZone = (WearUpdatedHeatingZone) extras.get("extra_updated_heating_zone");

        findViewById(R.id.schedule).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), HeatingZoneProgressActivity.class);
                // The schedule path skips the temperature and time pickers entirely.
                heatingZone.setMode(HeatingZoneViewModel.Mode.SCHEDULE);
                intent.putExtra("extra_updated_heating_zone", heatingZone);
                startActivityForResult(intent, ActivityResultChecker.REQUEST_CODE);
            }
        });

        findViewById(R.id.manual).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), TemperaturePickerActivity.class);
                // The mode must be set before putExtra, since TemperaturePickerActivity branches
                // on it: MANUAL leads on to TimePickerActivity, while VACATION goes straight to
                // the progress screen.
                heatingZone.setMode(HeatingZoneViewModel.Mode.MANUAL);
                intent.putExtra("extra_updated_heating_zone", heatingZone);
                startActivityForResult(intent, ActivityResultChecker.REQUEST_CODE);
            }
        });

        findViewById(R.id.vacation).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), TemperaturePickerActivity.class);
                heatingZone.setMode(HeatingZoneViewModel.Mode.VACATION);
                intent.putExtra("extra_updated_heating_zone", heatingZone);
                startActivityForResult(intent, ActivityResultChecker.REQUEST_CODE);
            }
        });
    }
}
