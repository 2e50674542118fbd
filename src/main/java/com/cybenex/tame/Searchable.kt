/*
 * Holds a typed search entry and converts it to and from a compact JSON object with keys t, n and
 * i.
 */
package com.cybenex.tame

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

open class Searchable(val type: SearchableEnum, open val name: String, open val id: Int) {
    companion object {
        /**
         * A missing or unknown "t" makes valueOf throw IllegalArgumentException, while a missing
         * name or id falls back to "" or 0.
         */
        fun parse(json: JsonObject): Searchable {
            return Searchable(
                SearchableEnum.valueOf(json["t"]?.jsonPrimitive?.contentOrNull ?: ""),
                json["n"]?.jsonPrimitive?.contentOrNull ?: "",
                json["i"]?.jsonPrimitive?.intOrNull ?: 0,
            )
        }
    }
    /**
     * Only the name goes through JsonPrimitive, so quotes in it are escaped, while the type and id
     * are inserted as they are.
     */
    fun jsonify() = "{\"t\":\"${type.name}\",\"i\":$id,\"n\":${JsonPrimitive(name)}}"
    override fun toString(): String {
        return "$name (${type.name}, $id)"
    }
    /**
     * Compares the JSON text, so type, id and name must all match.
     */
    fun equal(other: Searchable) = other.jsonify() == this.jsonify()
}
