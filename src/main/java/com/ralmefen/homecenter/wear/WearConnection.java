package com.ralmefen.homecenter.wear;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.ralmefen.homecenter.R;
import com.ralmefen.homecenter.wearcommons.model.WearMessage;

import common.core.util.json.JsonHelper;

/**
 * The watch end of the link to the phone, on Google Play services' Wearable API. The phone's
 * replies do not come back through this class: they arrive in WearMessageListenerService.
 */
public class WearConnection {

    private final GoogleApiClient apiClient;

    private WearConnection(GoogleApiClient apiClient) {
        this.apiClient = apiClient;
    }

    /**
     * Connects a new client; the listener hears onConnected once Play services has connected it,
     * or onConnectionError with R.string.no_nodes when it cannot.
     */
    public static void connect(Context context, final ConnectionListener listener) {
        // Each call builds its own client; nothing here disconnects it.
        final GoogleApiClient apiClient = new GoogleApiClient.Builder(context).addApi(Wearable.API).build();
        apiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle bundle) {
                listener.onConnected(new WearConnection(apiClient));
            }

            @Override
            public void onConnectionSuspended(int cause) {
            }
        });
        // Whatever the cause, the listener gets the same no_nodes message; the cause is only
        // logged.
        apiClient.registerConnectionFailedListener(result -> {
            WearApp.getInstance().log("connection failed: " + result);
            listener.onConnectionError(R.string.no_nodes);
        });
        apiClient.connect();
    }

    /**
     * Sends the message as JSON to every connected node, as the phone's MobileMessageApi does the
     * other way; the listener is told when there is no node or a node does not take it.
     */
    public void sendMessage(final String path, WearMessage message, final SendFailureListener listener) {
        // Serialized once; every node gets the same bytes.
        final byte[] data = JsonHelper.getGson().toJson(message).getBytes();
        Wearable.NodeApi.getConnectedNodes(apiClient).setResultCallback(nodes -> {
            // With no node, failure is reported once and the loop below sends nothing.
            if (nodes.getNodes().isEmpty()) {
                listener.onSendFailure();
            }
            for (Node node : nodes.getNodes()) {
                // One send per node. Each failed send reports on its own, so one message can
                // trigger several failures.
                Wearable.MessageApi.sendMessage(apiClient, node.getId(), path, data).setResultCallback(result -> {
                    if (!result.getStatus().isSuccess()) {
                        listener.onSendFailure();
                    }
                });
            }
        });
    }
}
