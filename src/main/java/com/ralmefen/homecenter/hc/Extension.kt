/*
 * Detects API 5000 by hashing that version's key and comparing it with the stored hash.
 */
package com.ralmefen.homecenter.hc

import com.ralmefen.homecenter.utils.sha256
import com.ralmefen.homecenter.wearcommons.model.ApiVersionType

fun HcRepository.isApi5000(): Boolean = ApiVersionType.API_5000.key.sha256() == hashedApiVersion
