/*
 * Flattens maps to text: mapToString writes one "key = value" line per entry; toStringMap copies a
 * ReadableMap, turning each value into its toString form.
 */
package com.ralmefen.homecenter.helpers

import com.facebook.react.bridge.ReadableMap

fun Map<*, *>.mapToString(): String {
    val stringBuilder = StringBuilder()
    for ((key, value) in this) {
        stringBuilder.append("$key = $value \n")
    }
    return stringBuilder.toString()
}

fun ReadableMap.toStringMap(): Map<String, String> {
    val newStringMap = mutableMapOf<String, String>()
    toHashMap().forEach {
        newStringMap[it.key] = it.value.toString()
    }
    return newStringMap
}
