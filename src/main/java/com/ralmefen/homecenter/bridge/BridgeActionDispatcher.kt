/*
 * Sends an action over the bridge, tagged with its source.
 */
package com.ralmefen.homecenter.bridge

interface BridgeActionDispatcher {
    fun dispatch(source: Source, action: Action)
}
