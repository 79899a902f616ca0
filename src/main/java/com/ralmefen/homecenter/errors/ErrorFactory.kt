package com.ralmefen.homecenter.errors

import com.ralmefen.homecenter.R
import com.ralmefen.homecenter.adapters.TextResolver
import com.ralmefen.homecenter.bridge.errors.AcceptanceError
import com.ralmefen.homecenter.bridge.errors.BridgeTimeOutError
import com.ralmefen.homecenter.bridge.errors.ConnectionError
import com.ralmefen.homecenter.bridge.errors.ForbiddenError
import com.ralmefen.homecenter.bridge.errors.OtherError
import com.ralmefen.homecenter.bridge.errors.ParsingError
import com.ralmefen.homecenter.bridge.errors.TosNotAcceptedError
import com.ralmefen.homecenter.bridge.errors.UserNotLoggedError
import com.ralmefen.homecenter.widgets.heatingzone.errors.HeatingZoneNotFoundError
import com.ralmefen.homecenter.widgets.heatingzone.errors.NoHeatingZonesError
import com.ralmefen.homecenter.widgets.scene.errors.NoScenesError
import com.ralmefen.homecenter.widgets.scene.errors.SceneNotFoundError
import com.google.gson.JsonObject

/**
 * Maps error responses received from the Bridge to TranslatedError instances.
 */
class ErrorFactory(private val textResolver: TextResolver) {

    /**
     * Expects the shape {"error": {"code": ..., "message": ...}}; a missing error object gives
     * OtherError with the local text, while a missing code or message throws.
     */
    fun resolveBridgeError(responseJson: JsonObject): TranslatedError {
        // Only a JSON null or a response without an error object gets a locally translated
        // message; every other branch reuses the bridge's own message text.
        if (responseJson.isJsonNull) {
            return OtherError(textResolver.resolve(R.string.other_error))
        }

        val error = responseJson.getAsJsonObject("error")
            ?: return OtherError(textResolver.resolve(R.string.other_error))
        val errorMessage = error["message"].asString
        val errorCode = error["code"].asString
        // Codes are matched exactly and case-sensitively; anything else becomes OtherError
        // carrying the bridge message.
        return when (errorCode) {
            "CONNECTION_FAILURE" -> ConnectionError(errorMessage)
            "TOS_NOT_ACCEPTED" -> TosNotAcceptedError(errorMessage)
            "USER_NOT_LOGGED" -> UserNotLoggedError(errorMessage)
            "NO_HEATING_ZONES" -> NoHeatingZonesError(errorMessage)
            "HEATING_ZONE_NOT_FOUND" -> HeatingZoneNotFoundError(errorMessage)
            "FORBIDDEN_FAILURE" -> ForbiddenError(errorMessage)
            "NO_SCENES" -> NoScenesError(errorMessage)
            "SCENE_NOT_FOUND" -> SceneNotFoundError(errorMessage)
            "PARSING_ERROR" -> ParsingError(errorMessage)
            "ACCEPTANCE_NEEDED" -> AcceptanceError(errorMessage)
            else -> OtherError(errorMessage)
        }
    }

    fun bridgeTimeout(): BridgeTimeOutError {
        // Reuses the connection error text, so a timeout reads the same to the user as a
        // connection failure.
        return BridgeTimeOutError(textResolver.resolve(R.string.connection_error))
    }

    /**
     * Produces the same shape resolveBridgeError reads, so passing it back yields a ParsingError
     * with the connection error text.
     */
    fun buildParsingErrorResponse(): JsonObject {
        val response = JsonObject()
        val error = JsonObject()
        error.addProperty("code", "PARSING_ERROR")
        error.addProperty("message", textResolver.resolve(R.string.connection_error))
        response.add("error", error)
        return response
    }
}
