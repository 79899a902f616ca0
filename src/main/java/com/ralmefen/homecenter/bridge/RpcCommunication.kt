/*
 * Declares the outbound side of the bridge: implementations send a JSON-RPC request object, and a
 * default helper builds that object.
 */
package com.ralmefen.homecenter.bridge

import com.google.gson.JsonArray
import com.google.gson.JsonObject

interface RpcCommunication {

    fun sendRequest(request: JsonObject)

    fun buildRpcRequest(requestMethod: String, requestSource: Source, requestParams: JsonArray, requestId: Int): JsonObject {
        val jsonObject = JsonObject()
        jsonObject.addProperty("method", requestMethod)
        jsonObject.add("params", requestParams)
        jsonObject.addProperty("id", requestId)
        // The enum name is lowercased, so GEOFENCING becomes "geofencing".
        jsonObject.addProperty("source", requestSource.name.toLowerCase())
        return jsonObject
    }
}
