/*
 * Mutable holder pairing a nullable Integer scene id with a serialized name; it defines no equals
 * or hashCode, so two instances with matching fields are still distinct objects.
 */
package com.ralmefen.homecenter.wearcommons.model;

public class RunSceneData {

    private Integer sceneId;
    private String hcSerializedName;

    public RunSceneData(Integer sceneId, String hcSerializedName) {
        this.sceneId = sceneId;
        this.hcSerializedName = hcSerializedName;
    }


    public Integer getSceneId() {
        return sceneId;
    }

    public void setSceneId(Integer sceneId) {
        this.sceneId = sceneId;
    }

    public String getHcSerializedName() {
        return hcSerializedName;
    }

    public void setHcSerializedName(String hcSerializedName) {
        this.hcSerializedName = hcSerializedName;
    }
}
