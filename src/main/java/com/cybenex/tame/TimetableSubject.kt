package com.cybenex.tame

class TimetableSubject(
    val id: Int,
    val course: String,
    val fullName: String,
    val isFree: Boolean
) {
    /**
     * Writes keys i for id, n for course, l for fullName and y for isFree.
     */
    fun jsonify()= "{\"i\":$id,\"n\":\"$course\",\"l\":\"$fullName\",\"y\":${isFree.plus(false)}}"
}
