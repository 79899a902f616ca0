/*
 * Shows one heating zone in detail and lets the user start a change. readExtras takes id, time,
 * temperature and mode from the extras that the list screen puts in. applyTemperature splits the
 * temperature into a whole part and a decimal part, and bindViews then draws the fields. The set
 * button starts ModeSetActivity for a result, passing a WearUpdatedHeatingZone that holds only the
 * zone id. When ActivityResultChecker accepts the result, the returned HeatingZoneViewModel
 * replaces temperature, mode and time, and the views are redrawn.
 */
package com.ralmefen.homecenter.wear.heatingZones;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralmefen.homecenter.R;
import com.ralmefen.homecenter.helpers.DateHelperKt;
import com.ralmefen.homecenter.wear.BaseActivity;
import com.ralmefen.homecenter.wearcommons.model.HeatingZoneViewModel;
import com.ralmefen.homecenter.wearcommons.model.WearUpdatedHeatingZone;

import java.math.BigDecimal;

public class HeatingZoneExtendedViewActivity extends BaseActivity {

    private TextView modeText;
    private TextView temperatureText;
    private TextView decimalText;
    private TextView timeText;

    private String temperatureValue;
    private String decimalValue;
    private HeatingZoneViewModel.Mode mode;
    private long timeMillis;
    private int zoneId;

    private View.OnClickListener setClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getApplicationContext(), ModeSetActivity.class);
            WearUpdatedHeatingZone cachedZone = new WearUpdatedHeatingZone();
            cachedZone.setId(zoneId);
            intent.putExtra("extra_updated_heating_zone", cachedZone);

            startActivityForResult(intent, ActivityResultChecker.REQUEST_CODE);
        }
    };

    /**
     * Static and visible to the whole package. MANUAL and VACATION have their own strings, and
     * every other mode shows the schedule label. A null mode makes the switch throw a
     * NullPointerException.
     */
    static String modeLabel(Context context, HeatingZoneViewModel.Mode mode) {
        switch (mode) {
            case MANUAL:
                return context.getResources().getString(R.string.manual);
            case VACATION:
                return context.getResources().getString(R.string.vacation);
            default:
                return context.getResources().getString(R.string.schedule);
        }
    }

    /**
     * Fills only temperatureValue and decimalValue; the views change when refreshViews runs.
     * BigDecimal.valueOf goes through Double.toString, so 20.7 stays 20.7 instead of a binary
     * approximation just below it before the remainder is taken.
     */
    private void applyTemperature(Double temperature) {
        temperatureValue = String.valueOf(temperature.intValue());
        // Keeps only the first decimal digit of the written value, truncated: 21.57 gives "21" and
        // "5", 20.7 gives "20" and "7". A negative value such as -1.5 gives "-1" and "5".
        int decimal = BigDecimal.valueOf(temperature).remainder(BigDecimal.ONE).abs().movePointRight(1).intValue();
        decimalValue = String.valueOf(decimal);
    }

    /**
     * A missing key makes getDouble return 0.0 and getLong return 0. The mode comes back as the
     * Serializable enum that was put in.
     */
    private void readExtras() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        zoneId = extras.getInt("id");
        timeMillis = extras.getLong("time");
        applyTemperature(extras.getDouble("temperature"));
        mode = (HeatingZoneViewModel.Mode)extras.get("mode");
    }

    private void bindViews() {
        modeText = findViewById(R.id.mode);
        temperatureText = findViewById(R.id.temperature);
        decimalText = findViewById(R.id.decimalValue);
        timeText = findViewById(R.id.time);
        Button setButton = findViewById(R.id.set);

        setButton.setOnClickListener(setClickListener);

        // Draws from the fields set by readExtras, so readExtras must run before this.
        refreshViews();
    }

    private void showMode() {
        modeText.setText(modeLabel(this, mode));
    }

    private void showTemperature() {
        temperatureText.setText(temperatureValue);
        decimalText.setText(decimalValue);
    }

    /**
     * The remaining time is always worked out but is visible only in MANUAL mode. INVISIBLE keeps
     * its space in the layout.
     */
    private void showTime() {
        timeText.setVisibility(mode.equals(HeatingZoneViewModel.Mode.MANUAL) ? View.VISIBLE : View.INVISIBLE);
        timeText.setText(DateHelperKt.getRemainingTime(getApplicationContext(), timeMillis));
    }

    private void refreshViews() {
        showTemperature();
        showMode();
        showTime();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean ok = ActivityResultChecker.isResultOk(requestCode, resultCode, data);
        if (ok) {
            Bundle extras = data.getExtras();
            HeatingZoneViewModel zone = (HeatingZoneViewModel)extras.get("extra_updated_heating_zone");
            // A result without a zone leaves the shown values as they were.
            if (zone == null) {
                return;
            }
            applyTemperature(zone.getTemperature());
            mode = zone.getMode();
            timeMillis = zone.getTime();
            refreshViews();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_heating_zone_extended_view);
        // This order matters: bindViews draws the fields, so they must be filled first.
        readExtras();
        bindViews();
    }
}
