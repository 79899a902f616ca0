/*
 * Lists the kinds of widget the app knows, used when choosing a widget layout.
 */
package com.ralmefen.homecenter.widgets

enum class WidgetType {
    SCENE, SWITCH, SENSOR, DIMMABLE, ROLLER, THERMOSTAT, HEATING_ZONE, ROOM
}
