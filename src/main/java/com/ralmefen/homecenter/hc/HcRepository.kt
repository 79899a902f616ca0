package com.ralmefen.homecenter.hc

/**
 * Login, serial and API version are only exposed as hashes; the plain values cannot be read back.
 */
interface HcRepository {
    val hashedLogin: String
    /**
     * @return true if saved
     * @return false if sth went wrong
     */
    fun hashAndSaveLogin(login: String): Boolean

    val hashedHcSerial: String
    /**
     * @return true if saved
     * @return false if sth went wrong
     */
    fun hashAndSaveHcSerial(hcSerial: String): Boolean

    val hashedApiVersion: String
    /**
     * @return true if saved
     * @return false if sth went wrong
     */
    fun hashAndSaveApiVersion(apiVersion: String): Boolean



    fun isWidgetsUsageAccepted(): Boolean
    fun setWidgetUsageAccepted(isAccepted: Boolean): Boolean

    fun isToSAccepted(): Boolean
    fun setToSAccepted(isAccepted: Boolean): Boolean
}
