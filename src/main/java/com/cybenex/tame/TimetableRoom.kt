package com.cybenex.tame

class TimetableRoom(val name: String, val isChange: Boolean) {
    /**
     * Writes key r for the room name and c for the change flag.
     */
    fun jsonify()="{\"r\":\"$name\",\"c\":${isChange.plus(false)}}"
}
