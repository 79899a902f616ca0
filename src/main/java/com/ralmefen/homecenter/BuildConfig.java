package com.ralmefen.homecenter;

public final class BuildConfig {

    public static final Boolean FILE_LOGS_ENABLED = false;
    public static final Boolean LOGS_ON_RELEASE_ENABLED =  FILE_LOGS_ENABLED || false;
}
