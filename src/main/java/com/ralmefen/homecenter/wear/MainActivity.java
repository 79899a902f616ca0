/*
 * Gates the watch's home screen on an acceptance check with the phone. Each resume shows the
 * spinner, connects through WearConnection and, once connected, sends a /GET_WEAR_APP_ACCEPTANCE
 * request. The answer does not come back through that call: it arrives later as a
 * WearAcceptanceEvent, and its body is parsed into a WearAppAcceptance. Only an accepted answer
 * reveals the scenes and heating buttons, which open their list screens. A connection error, a
 * failed send, a refusal or an error reply replaces the spinner with an error text.
 */
package com.ralmefen.homecenter.wear;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import common.core.util.json.JsonHelper;

import com.ralmefen.homecenter.R;
import com.ralmefen.homecenter.wear.events.WearAcceptanceEvent;
import com.ralmefen.homecenter.wear.heatingZones.HeatingZoneListActivity;
import com.ralmefen.homecenter.wear.scenes.ScenesListActivity;
import com.ralmefen.homecenter.wearcommons.model.WearAppAcceptance;
import com.ralmefen.homecenter.wearcommons.model.WearMessage;

public class MainActivity extends BaseActivity {

    private View progressContainer;
    private TextView errorText;
    private ViewGroup buttonsContainer;

    /**
     * Set only in onConnected. requestAcceptance reads it, so it must not run before a connection
     * has been made.
     */
    private WearConnection connection;

    private View.OnClickListener scenesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getApplicationContext(), ScenesListActivity.class);
            startActivity(intent);
        }
    };

    private View.OnClickListener heatingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(getApplicationContext(), HeatingZoneListActivity.class);
            startActivity(intent);
        }
    };

    /**
     * Hides the progress with INVISIBLE and the buttons with GONE, so a retry on resume shows the
     * spinner again.
     */
    private void showError(String error) {
        WearApp.getInstance().log("show error text visibility " + error);
        progressContainer.setVisibility(View.INVISIBLE);
        buttonsContainer.setVisibility(View.GONE);
        errorText.setVisibility(View.VISIBLE);
        errorText.setText(error);
    }

    /**
     * Runs on every resume, so coming back to the screen repeats the connection and the check even
     * after an earlier success. In that case showProgress does nothing, because the buttons are
     * already visible.
     */
    private void connectAndCheckAcceptance() {

        WearApp.getInstance().log("connectAndCheckAcceptance()");
        showProgress();
        WearConnection.connect(getApplicationContext(), new ConnectionListener() {
            @Override
            public void onConnectionError(int errorId) {
                WearApp.getInstance().log("onConnectionError " + errorId);
                // errorId is a string resource id, which is turned into text here.
                showError(getResources().getString(errorId));
            }

            @Override
            public void onConnected(WearConnection wearConnection) {
                WearApp.getInstance().log("onConnected()");
                connection = wearConnection;
                requestAcceptance();
            }
        });
    }

    /**
     * Only sends the request, as a success-flagged message with an empty body and an empty error
     * text. The reply is handled in onEventMainThread, and a send failure goes straight to the
     * error text.
     */
    private void requestAcceptance() {
        WearApp.getInstance().log("MainActivity getWearAcceptance");
        connection.sendMessage(
                "/GET_WEAR_APP_ACCEPTANCE",
                new WearMessage(true, "", ""),
                new SendFailureListener() {
                    @Override
                    public void onSendFailure() {
                        WearApp.getInstance().log("sending acceptance message failure");
                        showError(getResources().getString(R.string.cannot_download_scenes));
                    }
                });
    }

    private void hideErrorText() {
        errorText.setVisibility(View.GONE);
    }

    private void bindViews() {
        RelativeLayout scenesContainer = findViewById(R.id.scenes);
        RelativeLayout heatingContainer = findViewById(R.id.heating);
        progressContainer = findViewById(R.id.progressConatiner);
        errorText = findViewById(R.id.errorText);
        buttonsContainer = findViewById(R.id.buttonsContainer);

        scenesContainer.setOnClickListener(scenesClickListener);
        heatingContainer.setOnClickListener(heatingClickListener);


        // The buttons start GONE, so the first showProgress call passes its GONE check and shows
        // the spinner.
        buttonsContainer.setVisibility(View.GONE);
    }

    /**
     * Acts only while the buttons are GONE. A re-check after acceptance therefore keeps the
     * buttons on screen instead of swapping them for the spinner. The error text is made
     * INVISIBLE, so it keeps its space in the layout.
     */
    private void showProgress() {
        WearApp.getInstance().log("show progress visibility");
        if (buttonsContainer.getVisibility() == View.GONE) {
            progressContainer.setVisibility(View.VISIBLE);
            errorText.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        bindViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        connectAndCheckAcceptance();
    }

    @Override
    public void onEventMainThread(WearAcceptanceEvent event) {
        WearApp.getInstance().log("WearAppAcceptanceChecked in MainActivity");
        WearMessage message = event.getMessage();
        String errorMessage;
        if (message.isSuccess()) {
            WearApp.getInstance().log("Acceptance check response parsed properly");
            String messageJson = message.getBody();
            WearAppAcceptance acceptance = JsonHelper.getGson().fromJson(messageJson, WearAppAcceptance.class);
            if (acceptance.isAccepted()) {
                progressContainer.setVisibility(View.GONE);
                buttonsContainer.setVisibility(View.VISIBLE);
                hideErrorText();
                return;
            } else {
                WearApp.getInstance().log("no acceptance");
                errorMessage = getResources().getString(R.string.no_acceptance);
            }
        } else {
            WearApp.getInstance().log("received acceptance error");
            errorMessage = message.getErrorMessage();
        }
        showError(errorMessage);
    }
}
