/*
 * JsonPrimitive quotes and escapes both names, emitted as JSON keys n and l.
 */
package com.cybenex.tame

import kotlinx.serialization.json.JsonPrimitive

class TimetableClazzes(private val shortName: String, private val fullName: String) {
    fun jsonify()= "{\"n\":${JsonPrimitive(shortName)},\"l\":${JsonPrimitive(fullName)}}"
}
