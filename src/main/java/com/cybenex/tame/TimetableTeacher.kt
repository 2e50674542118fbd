/*
 * Teacher short name and change flag, serialised as JSON with keys t and c.
 */
package com.cybenex.tame

import kotlinx.serialization.json.JsonPrimitive

class TimetableTeacher(val name: String, private val isChange: Boolean) {
    fun jsonify()="{\"t\":${JsonPrimitive(name)},\"c\":${isChange.plus(false)}}"
}
