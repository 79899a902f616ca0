/*
 * Holds a scene's name, id and icon path for creating a widget.
 */
package com.ralmefen.homecenter.widgets.scene

data class Scene(
    val name: String?,
    val id: Int,
    val path: String?
)
