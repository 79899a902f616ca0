/*
 * Sends one heating zone change to the phone and shows the outcome. onCreate reads the
 * WearUpdatedHeatingZone extra and connects, and once connected the zone is sent as JSON on
 * /SET_HEATING_ZONE. The phone's reply, or a failure event posted locally when connecting or
 * sending fails, arrives as a HeatingZoneUpdateEvent. That event swaps the spinner for a success
 * or error image, sets the activity result and closes the screen 1.5 seconds later.
 */
package com.ralmefen.homecenter.wear.heatingZones;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.ralmefen.homecenter.R;
import com.ralmefen.homecenter.wear.BaseActivity;
import com.ralmefen.homecenter.wear.ConnectionListener;
import com.ralmefen.homecenter.wear.SendFailureListener;
import com.ralmefen.homecenter.wear.WearApp;
import com.ralmefen.homecenter.wear.WearConnection;
import com.ralmefen.homecenter.wear.events.responses.HeatingZoneUpdateEvent;
import com.ralmefen.homecenter.wearcommons.model.WearMessage;
import com.ralmefen.homecenter.wearcommons.model.WearUpdatedHeatingZone;

import common.core.util.json.JsonHelper;
import de.greenrobot.event.EventBus;

public class HeatingZoneProgressActivity extends BaseActivity {

    private WearConnection connection;
    /**
     * Created with the activity on the main thread, so the delayed finish runs on that thread.
     */
    private Handler handler = new Handler();

    private void showResult(HeatingZoneUpdateEvent event) {
        findViewById(R.id.progressContainer).setVisibility(View.GONE);
        findViewById(R.id.status).setVisibility(View.VISIBLE);

        boolean success = event.isSuccess();
        int imageResId = success ? R.drawable.accepted : R.drawable.error;

        View statusImage = findViewById(R.id.image);
        statusImage.setBackgroundResource(imageResId);

        if (!success) {
            showMessage(event.getErrorMessage());
        }
    }

    private void connectAndSend(final WearUpdatedHeatingZone zone) {
        WearConnection.connect(getApplicationContext(), new ConnectionListener() {
            @Override
            public void onConnectionError(int resId) {
                // Turns a connection failure into the same event a phone reply produces, with a
                // null zone, so onEventMainThread handles both paths the same way and shows the
                // no_nodes text.
                HeatingZoneUpdateEvent event = new HeatingZoneUpdateEvent(false, getResources().getString(R.string.no_nodes), null);
                EventBus.getDefault().post(event);
            }

            @Override
            public void onConnected(WearConnection wearConnection) {
                connection = wearConnection;
                sendZoneUpdate(zone);
            }
        });
    }

    private void showMessage(String error) {
        TextView message = findViewById(R.id.message);
        message.setVisibility(View.VISIBLE);
        message.setText(error);
    }

    private void sendZoneUpdate(WearUpdatedHeatingZone zone) {
        // Serialized with the shared Gson and sent as the body of a success-flagged WearMessage. A
        // send failure posts the same null-zone event as a connection failure.
        String body = JsonHelper.getGson().toJson(zone);
        connection.sendMessage("/SET_HEATING_ZONE",
                new WearMessage(true, body, ""),
                new SendFailureListener() {
                    @Override
                    public void onSendFailure() {
                        HeatingZoneUpdateEvent event = new HeatingZoneUpdateEvent(false, getResources().getString(R.string.no_nodes), null);
                        EventBus.getDefault().post(event);
                    }
                });
    }

    private WearUpdatedHeatingZone getZoneFromIntent() {
        Bundle extras = getIntent().getExtras();
        return (WearUpdatedHeatingZone)extras.get("extra_updated_heating_zone");
    }

    public void closeAfterDelay() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WearApp.getInstance().log("closing");
                HeatingZoneProgressActivity.this.finish();
            }
        }, 1500);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.heating_zone_action_dialog);
        connectAndSend(getZoneFromIntent());
    }

    @Override
    protected void onPause() {
        // Unregisters before the superclass pause, so update events that arrive after this are not
        // delivered to this screen.
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    public void onEventMainThread(HeatingZoneUpdateEvent event) {
        showResult(event);

        // RESULT_OK is set only when the reply carried an updated zone. Failures carry null and
        // give RESULT_CANCELED, but the extra is put in both cases.
        int resultCode = event.getUpdatedZone() != null ? RESULT_OK : RESULT_CANCELED;
        Intent returnIntent = new Intent().putExtra("extra_updated_heating_zone", event.getUpdatedZone());
        setResult(resultCode, returnIntent);

        // The result is set before the delayed finish, so the caller receives it when this screen
        // closes.
        closeAfterDelay();
    }
}
