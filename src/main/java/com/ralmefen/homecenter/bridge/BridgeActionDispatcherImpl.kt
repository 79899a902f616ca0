package com.ralmefen.homecenter.bridge

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class BridgeActionDispatcherImpl(
        private val rpcCommunication: RpcCommunication
) : KoinComponent, BridgeActionDispatcher {

    private val bridgeActionStore: BridgeActionStore by inject()

    override fun dispatch(source: Source, action: Action) {
        // The id is taken before saving, since the store keys the action by its current id; both
        // under the store's lock, so another dispatch cannot take an id in between.
        val requestId: Int
        synchronized(bridgeActionStore) {
            requestId = bridgeActionStore.nextId()
            bridgeActionStore.saveAction(action)
        }
        // The action is stored before the request is sent, so a reply can always find it.
        rpcCommunication.sendRequest(rpcCommunication.buildRpcRequest(action.method, source, action.buildParams(), requestId))
    }
}
