/*
 * Maps each supported API version to a string key and lets callers test a raw key against a
 * constant, ignoring case.
 */
package com.ralmefen.homecenter.wearcommons.model;

import android.text.TextUtils;

public enum ApiVersionType {

    API_5000("api5000"),
    API_4530("api4530");

    private String key;

    ApiVersionType(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public boolean is(final String key) {
        return this.equals(valueOfKey(key));
    }

    /**
     * Returns null for null, empty or unmatched keys, so is() is false; API_5000.is("API5000")
     * matches "api5000" and returns true.
     */
    private ApiVersionType valueOfKey(final String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }

        for (ApiVersionType apiVersionType : ApiVersionType.values()) {
            if (apiVersionType.key.equalsIgnoreCase(key)) {
                return apiVersionType;
            }
        }

        return null;
    }
}
