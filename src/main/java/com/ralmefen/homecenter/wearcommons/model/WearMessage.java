package com.ralmefen.homecenter.wearcommons.model;

/**
 * Envelope of every phone-watch message: on success the payload is the JSON text in body, on
 * failure errorMessage says what went wrong.
 */
public class WearMessage {

    private final boolean success;
    private final String body;
    private final String errorMessage;

    /**
     * Immutable, so a reply is built complete in one call.
     */
    public WearMessage(boolean success, String body, String errorMessage) {
        this.success = success;
        this.body = body;
        this.errorMessage = errorMessage;
    }

    /**
     * Check this first: body is the payload only on success, errorMessage only on failure.
     */
    public boolean isSuccess() {
        return success;
    }

    public String getBody() {
        return body;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        // The whole body is printed, so a large payload makes a long log line.
        return "WearMessage{success=" + success + ", body='" + body + "', errorMessage='" + errorMessage + "'}";
    }
}
