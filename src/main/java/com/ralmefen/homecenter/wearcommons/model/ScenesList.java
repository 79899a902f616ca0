package com.ralmefen.homecenter.wearcommons.model;

import java.util.List;

/**
 * Scenes of one controller, named by its serial so the watch can ask for each scene's image.
 */
public class ScenesList {

    private final List<SceneViewModel> scenes;
    private final String hcSystemSerializedName;

    public ScenesList(List<SceneViewModel> scenes, String hcSystemSerializedName) {
        this.scenes = scenes;
        this.hcSystemSerializedName = hcSystemSerializedName;
    }

    /**
     * ScenesAdapter.setScenes takes only this list. The serial it sends comes from its own
     * constructor.
     */
    public List<SceneViewModel> getScenes() {
        return scenes;
    }

    public String getHcSystemSerializedName() {
        return hcSystemSerializedName;
    }
}
