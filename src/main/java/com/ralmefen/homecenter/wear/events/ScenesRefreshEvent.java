package com.ralmefen.homecenter.wear.events;

/**
 * Posted when a scene image has been saved, so the scene list redraws its rows.
 */
public class ScenesRefreshEvent {
}
