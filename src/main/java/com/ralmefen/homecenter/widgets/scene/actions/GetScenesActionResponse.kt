/*
 * Holds the scene list and the optional hcSerial, login and apiVersion strings that a getScenes
 * result carries.
 */
package com.ralmefen.homecenter.widgets.scene.actions

import com.ralmefen.homecenter.widgets.scene.Scene

data class GetScenesActionResponse(
    val scenes: List<Scene>,
    val hcSerial: String?,
    val login: String?,
    val apiVersion: String?
)
