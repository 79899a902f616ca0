package com.ralmefen.homecenter.wear;

import android.app.Activity;

import com.ralmefen.homecenter.wear.events.WearAcceptanceEvent;

import de.greenrobot.event.EventBus;

/**
 * Base of every watch screen: it is subscribed to the default EventBus while resumed, so the
 * replies that WearMessageListenerService posts reach the screen in front.
 */
public class BaseActivity extends Activity {

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on resume and unregistered on pause, so only the screen in front receives
        // events and registration never doubles.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    /**
     * Ignored here; MainActivity overrides it. It also gives every screen an onEvent method, which
     * EventBus requires of each subscriber it registers.
     */
    public void onEventMainThread(WearAcceptanceEvent event) {
    }
}
