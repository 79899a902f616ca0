package com.ralmefen.homecenter.wear;

/**
 * Outcome of WearConnection.connect; both calls arrive on the main thread.
 */
public interface ConnectionListener {

    /**
     * @param errorId string resource saying why the phone cannot be reached
     */
    void onConnectionError(int errorId);

    /**
     * Receives a connection that can send messages right away.
     */
    void onConnected(WearConnection wearConnection);
}
