/*
 * Implements HcRepository over KeyValuePersistence by mapping each value to a fixed key. Save
 * methods return the persistence layer's Boolean unchanged. Login, serial and API version pass
 * through sha256 before saving, and the acceptance flags are stored as plain booleans.
 */
package com.ralmefen.homecenter.hc

import com.ralmefen.homecenter.persistence.KeyValuePersistence
import com.ralmefen.homecenter.utils.empty
import com.ralmefen.homecenter.utils.sha256

private const val LOGIN = "LOGIN"

private const val HC_SERIAL = "HC_SERIAL"
private const val API_VERSION = "HC_API_VERSION"

private const val IS_RODO_ACCEPTED = "IS_RODO_ACCEPTED"

private const val TOS_ACCEPTED = "TOS_ACCEPTED"

/**
 * Login, HC serial and API version are stored as sha-256 hashes
 *
 */
class HcRepositoryAdapter(
        private val persistence: KeyValuePersistence
) : HcRepository {
    /**
     * Reads return an empty string when nothing has been saved under the key.
     */
    override val hashedLogin: String get() = persistence.getString(LOGIN, String.empty())

    /**
     * Only the hash is written, so the plain login can never be read back from this repository.
     */
    override fun hashAndSaveLogin(login: String): Boolean = persistence.saveString(LOGIN, login.sha256())

    override val hashedHcSerial: String get() = persistence.getString(HC_SERIAL, String.empty())

    override fun hashAndSaveHcSerial(hcSerial: String): Boolean = persistence.saveString(HC_SERIAL, hcSerial.sha256())

    override val hashedApiVersion: String get() = persistence.getString(API_VERSION, String.empty())

    override fun hashAndSaveApiVersion(apiVersion: String): Boolean = persistence.saveString(API_VERSION, apiVersion.sha256())


    /**
     * Widget usage consent is kept under the IS_RODO_ACCEPTED key; both consent flags read as
     * false until set.
     */
    override fun isWidgetsUsageAccepted(): Boolean = persistence.getBoolean(IS_RODO_ACCEPTED, false)

    override fun setWidgetUsageAccepted(isAccepted: Boolean): Boolean = persistence.saveBoolean(IS_RODO_ACCEPTED, isAccepted)

    override fun isToSAccepted(): Boolean = persistence.getBoolean(TOS_ACCEPTED, false)

    override fun setToSAccepted(isAccepted: Boolean): Boolean = persistence.saveBoolean(TOS_ACCEPTED, isAccepted)
}
