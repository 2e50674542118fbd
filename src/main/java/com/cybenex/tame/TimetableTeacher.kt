package com.cybenex.tame

class TimetableTeacher(val name: String, private val isChange: Boolean) {
    /**
     * Writes key t for the teacher name and c for the change flag.
     */
    fun jsonify()="{\"t\":\"$name\",\"c\":${isChange.plus(false)}}"
}
