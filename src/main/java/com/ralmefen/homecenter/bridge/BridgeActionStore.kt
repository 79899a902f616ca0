/*
 * Keeps actions sent over the bridge until their response arrives, keyed by an increasing request
 * id. A caller takes an id with nextId and then calls saveAction, which stores the action and
 * starts a 31-second timer. The response path or the timer, whichever runs first, removes the
 * action; the other gets ActionNotFound. All three public methods lock the store itself.
 */
package com.ralmefen.homecenter.bridge

import com.ralmefen.homecenter.errors.ErrorFactory
import com.ralmefen.homecenter.helpers.mapToString

import java.util.Timer
import java.util.TimerTask

import timber.log.Timber

class BridgeActionStore(private val errorFactory: ErrorFactory) {

    /**
     * Last id returned by nextId; it starts at 0, so the first id is 1.
     */
    private var requestId = 0
    private val actionsInProgress = HashMap<Int, Action>()

    @Synchronized
    fun nextId(): Int {
        requestId++;
        return requestId;
    }

    @Synchronized
    fun saveAction(action: Action) {
        // The key is the current requestId, not a parameter, so nextId and saveAction must run
        // under one lock, as BridgeActionDispatcherImpl does.
        actionsInProgress[requestId] = action
        clearCallbacksAfterTimeout(requestId)
    }

    @Synchronized
    fun getActionAndDelete(requestId: Int): Action {
        Timber.v("getActionAndDelete${'\n'} ${actionsInProgress.mapToString()}")
        val action = actionsInProgress[requestId]
        if (action != null) {
            actionsInProgress.remove(requestId)
            Timber.v("returning action: " + action.method)
        } else {
            Timber.v("ActionNotFound()")
            return ActionNotFound()
        }
        return action
    }

    private fun clearCallbacksAfterTimeout(requestId: Int) {
        // Each saved action gets its own Timer, which fires once after 31000 ms and then ends its
        // thread.
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                timer.cancel()
                //Check if not removed already
                Timber.v("Running delayed handler for requestId: $requestId")
                val timedOutAction = getActionAndDelete(requestId)
                // Runs on the Timer's own thread, so the timeout failure is delivered off the main
                // thread.
                timedOutAction.callback.onFailure(errorFactory.bridgeTimeout())
            }
        }, 31000) //Slightly longer than the JS timeout
    }
}
