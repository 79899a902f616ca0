package com.ralmefen.homecenter.wear.data;

import com.ralmefen.homecenter.wear.WearConnection;
import com.ralmefen.homecenter.wearcommons.model.GetSceneData;
import com.ralmefen.homecenter.wearcommons.model.SceneViewModel;
import com.ralmefen.homecenter.wearcommons.model.WearMessage;

import common.core.util.json.JsonHelper;

/**
 * Asks the phone for scene images of one Home Center. The phone answers with a data item on
 * /IMAGE_PATH, which WearMessageListenerService saves.
 */
public class ScenesSource {

    private final WearConnection connection;
    private final String hcSerializedName;

    public ScenesSource(WearConnection connection, String hcSerializedName) {
        this.connection = connection;
        this.hcSerializedName = hcSerializedName;
    }

    /**
     * The scene's path names its icon on the phone. A failed send is not reported: the poller
     * asks again on its next round.
     */
    public void requestImage(SceneViewModel scene) {
        // Built from the same Home Center name and scene path that ScenePoller uses to look up the
        // saved image.
        GetSceneData sceneData = new GetSceneData(hcSerializedName, scene.getPath());
        // The body is the GetSceneData as JSON; the failure callback does nothing.
        connection.sendMessage("/GET_SCENE_IMAGE", new WearMessage(true, JsonHelper.getGson().toJson(sceneData), ""), () -> {
        });
    }
}
