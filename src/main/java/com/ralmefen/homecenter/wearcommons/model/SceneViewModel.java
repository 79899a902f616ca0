/*
 * Holds one scene's id, name, icon path and API version in final fields set once by the
 * constructor and read through getters. toString prints all four fields.
 */
package com.ralmefen.homecenter.wearcommons.model;

/**
 * One scene as the watch lists it; path names its icon and apiVersion the controller generation.
 */
public class SceneViewModel {

    /**
     * Boxed, so it may be null; ScenesAdapter sets it as the row's tag.
     */
    private final Integer id;
    private final String name;
    private final String path;
    private final String apiVersion;

    public SceneViewModel(Integer id, String name, String path, String apiVersion) {
        this.id = id;
        this.name = name;
        this.path = path;
        this.apiVersion = apiVersion;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    @Override
    public String toString() {
        return "SceneViewModel{id=" + id + ", name='" + name + "', path='" + path + "', apiVersion='" + apiVersion + "'}";
    }
}
