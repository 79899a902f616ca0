package com.ralmefen.homecenter.wear;

/**
 * Told on the main thread when a message could not be handed to the phone.
 */
public interface SendFailureListener {

    /**
     * May be called more than once for one message, once per node that fails.
     */
    void onSendFailure();
}
