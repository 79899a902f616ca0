package com.ralmefen.homecenter.wear.events.responses;

/**
 * The outcome of /SCENE_CLICKED; message is the error text when it failed.
 */
public class SceneClickedEvent {

    private final boolean success;
    /**
     * Error text when success is false.
     */
    private final String message;

    public SceneClickedEvent(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
