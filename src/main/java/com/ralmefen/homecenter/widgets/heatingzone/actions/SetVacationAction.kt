/*
 * Describes a "setVacation" bridge call that takes a zone id and a temperature, and carries the
 * caller's callback with it.
 */
package com.ralmefen.homecenter.widgets.heatingzone.actions

import com.ralmefen.homecenter.bridge.Action
import com.ralmefen.homecenter.bridge.AsyncCallback
import com.ralmefen.homecenter.errors.TranslatedError
import com.google.gson.JsonArray

internal class SetVacationAction(private val zoneId: Int,
                                 private val temperature: Int,
                                 override val callback: AsyncCallback<Any, TranslatedError>) : Action {

    override val method = "setVacation"

    /**
     * Parameters are positional, zone id first and then temperature, so zone 4 at 18 gives [4,18].
     * Swapping the adds swaps their meaning.
     */
    override fun buildParams(): JsonArray = JsonArray().apply {
        add(zoneId)
        add(temperature)
    }
}
