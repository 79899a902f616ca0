/*
 * Application object that stores itself in a static field at creation for global access. Its log
 * method discards the text, and isScreenRound reads the configuration.
 */
package com.ralmefen.homecenter.wear;

import android.app.Application;

public class WearApp extends Application {
    private static WearApp instance;

    public static WearApp getInstance() {
        return instance;
    }

    public void log(String text) {
    }

    public boolean isScreenRound() {
        return getResources().getConfiguration().isScreenRound();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
