/*
 * Lists heating zones fetched from the phone. Each resume connects through WearConnection and
 * sends /GET_HEATING_ZONES. The reply comes back as a HeatingZonesEvent and is mapped to view
 * models, which lead to the list, an empty-list message or an error text. The adapter is created
 * on the first successful reply and is only given new zones after that. Tapping a zone opens
 * HeatingZoneExtendedViewActivity with the zone's id, temperature, mode and time as extras.
 */
package com.ralmefen.homecenter.wear.heatingZones;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralmefen.homecenter.R;
import com.ralmefen.homecenter.wear.BaseActivity;
import com.ralmefen.homecenter.wear.ConnectionListener;
import com.ralmefen.homecenter.wear.SendFailureListener;
import com.ralmefen.homecenter.wear.WearApp;
import com.ralmefen.homecenter.wear.WearConnection;
import com.ralmefen.homecenter.wear.events.HeatingZonesEvent;
import com.ralmefen.homecenter.wear.mappers.HeatingZoneMapper;
import com.ralmefen.homecenter.wearcommons.model.HeatingZoneViewModel;
import com.ralmefen.homecenter.wearcommons.model.WearMessage;

import java.util.List;

import de.greenrobot.event.EventBus;

public class HeatingZoneListActivity extends BaseActivity {

    /**
     * Null until the first successful reply, then replaced on each one.
     */
    private List<HeatingZoneViewModel> zones;

    private RecyclerView recyclerView;
    private View progressContainer;
    private TextView errorText;

    private HeatingZoneAdapter adapter;

    /**
     * Set in onConnected just before requestZones uses it.
     */
    private WearConnection connection;

    private HeatingZoneClickListener clickListener;

    /**
     * The list is hidden with GONE and the progress with INVISIBLE. A later showList makes the
     * list visible again.
     */
    private void showError(String errorText) {
        WearApp.getInstance().log("show error text visibility");
        progressContainer.setVisibility(View.INVISIBLE);
        this.errorText.setVisibility(View.VISIBLE);
        this.errorText.setText(errorText);
        recyclerView.setVisibility(View.GONE);
    }

    private void connect() {
        WearConnection.connect(getApplicationContext(), new ConnectionListener() {
            @Override
            public void onConnectionError(int resourceString) {
                showError(getResources().getString(resourceString));
            }

            @Override
            public void onConnected(WearConnection wearConnection) {
                connection = wearConnection;
                requestZones();
            }
        });
    }

    private void requestZones() {
        // The spinner appears only before an adapter exists. A refresh on a later resume keeps the
        // current list on screen while the request runs.
        if (recyclerView.getAdapter() == null) {
            showProgress();
        }
        connection.sendMessage("/GET_HEATING_ZONES", new WearMessage(true, "", ""), new SendFailureListener() {
            @Override
            public void onSendFailure() {
                showError(getResources().getString(R.string.cannot_download_heating_zones));
            }
        });
    }

    private boolean hasNoZones() {
        // Null counts as empty, so a mapping that yields null also leads to the no-zones message.
        return zones == null || zones.size() == 0;
    }

    private void showList() {
        WearApp.getInstance().log("show list visibility");
        progressContainer.setVisibility(View.INVISIBLE);
        errorText.setVisibility(View.INVISIBLE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    private void showProgress() {
        WearApp.getInstance().log("show progress visibility");
        progressContainer.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.INVISIBLE);
        errorText.setVisibility(View.INVISIBLE);
    }

    /**
     * The first call creates the adapter and a vertical LinearLayoutManager. Later calls hand the
     * new list to the existing adapter and show a short list-updated toast, so every refresh after
     * the first is announced.
     */
    private void updateAdapter() {
        WearApp.getInstance().log("update zones list size: " + zones.size());
        if (recyclerView.getAdapter() == null) {
            adapter = new HeatingZoneAdapter(LayoutInflater.from(this), zones, clickListener, getApplicationContext());
            LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(layoutManager);
        } else {
            adapter.setZones(zones);
            Toast.makeText(this, R.string.list_updated, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_heating_zones_list);

        recyclerView = findViewById(R.id.recyclerList);
        progressContainer = findViewById(R.id.progressContainer);
        errorText = findViewById(R.id.errorText);

        // Created here, before onResume connects, because updateAdapter passes it to the adapter
        // when the first reply arrives.
        clickListener = new HeatingZoneClickListener() {
            @Override
            public void onZoneClicked(HeatingZoneViewModel zone) {
                Intent intent = new Intent(getApplicationContext(), HeatingZoneExtendedViewActivity.class);
                // These keys match the ones HeatingZoneExtendedViewActivity.readExtras reads. The
                // mode enum goes in as a Serializable.
                intent.putExtra("id", zone.getId());
                intent.putExtra("temperature", zone.getTemperature());
                intent.putExtra("mode", zone.getMode());
                intent.putExtra("time", zone.getTime());
                startActivity(intent);
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        connect();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // BaseActivity.onPause has already unregistered this screen, so EventBus only logs this
        // second call.
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus delivers this on the main thread. A successful but empty reply still reaches
     * updateAdapter, so the adapter is created or refreshed while the no-zones message is shown. A
     * failed reply shows its own error text and leaves zones and the adapter unchanged.
     */
    public void onEventMainThread(HeatingZonesEvent event) {
        WearApp.getInstance().log("heating zones downloaded");
        WearMessage message = event.getMessage();

        if (message.isSuccess()) {
            WearApp.getInstance().log("heating zones downloaded success");
            zones = HeatingZoneMapper.mapZones(event);

            if (hasNoZones()) {
                showError(getResources().getString(R.string.no_heating_zones));
            } else {
                showList();
            }
            updateAdapter();
        } else {
            showError(message.getErrorMessage());
        }
    }
}
