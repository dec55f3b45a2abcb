/*
 * Turns a loosely typed JSON value into a Boolean, accepting booleans, numbers and strings alike.
 */
package com.pridador.vylety.data.model

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull

internal fun parseFlexBool(el: JsonElement?): Boolean {
    val p = el as? JsonPrimitive ?: return false
    p.booleanOrNull?.let { return it }
    // Any nonzero integer counts as true, so 2 and -1 both give true.
    p.intOrNull?.let { return it != 0 }
    return p.content == "1" || p.content.equals("true", ignoreCase = true)
}
