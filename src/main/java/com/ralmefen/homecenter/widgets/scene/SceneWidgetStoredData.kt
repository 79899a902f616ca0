/*
 * Record saved per widget id: scene id, title, icon path, and the creating HC serial and login.
 */
package com.ralmefen.homecenter.widgets.scene

import com.ralmefen.homecenter.widgets.base.BaseWidgetStoredData

data class SceneWidgetStoredData(
    override val widgetId: Int,
    val sceneId: Int,
    val title: String?,
    override val hcSerial: String?,
    override val login: String?,
    val path: String?
) : BaseWidgetStoredData
