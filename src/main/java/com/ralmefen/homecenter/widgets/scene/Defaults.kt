/*
 * Picks the default scene drawable, using scene_hc3 when isApi5000 is true.
 */
package com.ralmefen.homecenter.widgets.scene

import com.ralmefen.homecenter.R

fun getDefaultSceneIcon(isApi5000: Boolean): Int {
    return if (isApi5000) R.drawable.scene_hc3 else R.drawable.scene
}
