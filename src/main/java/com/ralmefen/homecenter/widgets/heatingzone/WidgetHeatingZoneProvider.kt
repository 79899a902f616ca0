/*
 * Refreshes a heating-zone widget by passing the context and each widget id that the base provider
 * hands it to an injected view.
 */
package com.ralmefen.homecenter.widgets.heatingzone

import android.content.Context
import com.ralmefen.homecenter.widgets.base.BaseWidgetProvider
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import timber.log.Timber

class WidgetHeatingZoneProvider : BaseWidgetProvider(), KoinComponent {

    /**
     * Koin resolves this lazily, on first use.
     */
    private val heatingZoneWidgetView : HeatingZoneWidgetView by inject()

    override fun updateWidget(context: Context, widgetId: Int) {
        Timber.v("updateWidget: %s", widgetId)
        heatingZoneWidgetView.update(context, widgetId)
    }
}
