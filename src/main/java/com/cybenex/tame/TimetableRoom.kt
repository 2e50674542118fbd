/*
 * Room name and change flag, serialised as JSON with keys r and c.
 */
package com.cybenex.tame

import kotlinx.serialization.json.JsonPrimitive

class TimetableRoom(val name: String, val isChange: Boolean) {
    fun jsonify()="{\"r\":${JsonPrimitive(name)},\"c\":${isChange.plus(false)}}"
}
