/*
 * Wraps one parsed JSON-RPC reply object together with its request id, and derives success, the
 * raw result text and a translated error from that object on each access.
 */
package com.ralmefen.homecenter.bridge

import com.ralmefen.homecenter.errors.ErrorFactory
import com.ralmefen.homecenter.errors.TranslatedError
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import timber.log.Timber

class RpcResponse private constructor(private val jsonResponse: JsonObject, internal val requestId: Int) :
        KoinComponent {

    private val errorFactory: ErrorFactory by inject()

    /**
     * A result that is present but JSON null counts as failure, so {"id":3,"result":null} gives
     * false.
     */
    val isSuccess: Boolean get() = jsonResponse.has("result") && !isResultNull

    val resultAsString: String
        get() = jsonResponse.get("result").toString()

    private val isResultNull: Boolean
        get() {
            val result = result
            return result == null || result.isJsonNull
        }

    private val result: JsonElement?
        get() = jsonResponse.get("result")

    /**
     * Resolved anew through ErrorFactory on every read, from the whole reply object.
     */
    val error: TranslatedError
        get() = errorFactory.resolveBridgeError(jsonResponse)


    companion object {
        internal fun fromString(responseString: String, errorFactory: ErrorFactory): RpcResponse {
            return try {
                val jsonObject = JsonParser().parse(responseString).asJsonObject
                val id = jsonObject["id"].asInt
                RpcResponse(jsonObject, id)
            } catch (e: JsonParseException) {
                // Unparseable input is turned into a parsing error response with no request id
                Timber.e(e)
                // Without a readable id the reply gets -1, and the factory comes from the argument
                // because the injected one exists only on instances.
                RpcResponse(errorFactory.buildParsingErrorResponse(), -1)
            }
        }
    }
}
