/*
 * Pairs a serialized name with a scene icon name and gives the pair value equality, so instances
 * with equal fields compare equal and produce equal hash codes.
 */
package com.ralmefen.homecenter.wearcommons.model;

import java.util.Objects;

public class GetSceneData {

    String hcSerializedName;
    String sceneIconName;

    public GetSceneData(String serializedName, String sceneIconName) {
        this.hcSerializedName = serializedName;
        this.sceneIconName = sceneIconName;
    }

    public String getHcSerializedName() {
        return hcSerializedName;
    }

    public void setHcSerializedName(String hcSerializedName) {
        this.hcSerializedName = hcSerializedName;
    }

    public String getSceneIconName() {
        return sceneIconName;
    }

    public void setSceneIconName(String sceneIconName) {
        this.sceneIconName = sceneIconName;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }

        // Comparing exact classes rather than using instanceof means a subclass instance never
        // equals a GetSceneData, even when its fields match.
        if (object == null || object.getClass() != GetSceneData.class) {
            return false;
        }

        GetSceneData getSceneData = (GetSceneData) object;

        // Both fields must be non-null on this instance before equals runs, as a null here throws
        // NullPointerException; hashCode goes through Objects.hash and accepts nulls.
        if (!hcSerializedName.equals(getSceneData.hcSerializedName)) {
            return false;
        }

        return sceneIconName.equals(getSceneData.sceneIconName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(hcSerializedName, sceneIconName);
    }
}
