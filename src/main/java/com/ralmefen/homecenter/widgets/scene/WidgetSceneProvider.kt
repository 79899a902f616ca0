/*
 * Handles each updateWidget call for one widget id by logging the id and passing the context and
 * id to an injected SceneWidgetView.
 */
package com.ralmefen.homecenter.widgets.scene

import android.content.Context

import com.ralmefen.homecenter.widgets.base.BaseWidgetProvider

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

import timber.log.Timber

class WidgetSceneProvider : BaseWidgetProvider(), KoinComponent {

    /**
     * Resolved lazily through Koin on first use.
     */
    private val sceneWidgetView: SceneWidgetView by inject()

    override fun updateWidget(context: Context, widgetId: Int) {
        Timber.v("updateWidget: %s", widgetId)
        sceneWidgetView.update(context, widgetId)

    }
}
