/*
 * Describes a "setManual" bridge call that passes a zone id, a time and a temperature, and carries
 * the caller's callback with it.
 */
package com.ralmefen.homecenter.widgets.heatingzone.actions

import com.ralmefen.homecenter.bridge.Action
import com.ralmefen.homecenter.bridge.AsyncCallback
import com.ralmefen.homecenter.errors.TranslatedError
import com.google.gson.JsonArray

internal class SetManualAction(private val zoneId: Int,
                               private val time: Int,
                               private val temperature: Int,
                               override val callback: AsyncCallback<Any, TranslatedError>) : Action {

    override val method = "setManual"

    /**
     * Parameters are positional in the order zone id, time, temperature, so zone 2, time 60 and
     * temperature 21 give [2,60,21]. Reordering the adds changes what the receiver reads.
     */
    override fun buildParams(): JsonArray = JsonArray().apply {
        add(zoneId)
        add(time)
        add(temperature)
    }
}
