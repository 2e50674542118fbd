/*
 * Subject with id, course, full name and free flag; id -1 marks a filler lesson.
 */
package com.cybenex.tame

import kotlinx.serialization.json.JsonPrimitive

class TimetableSubject(
    val id: Int,
    val course: String,
    val fullName: String,
    val isFree: Boolean
) {
    fun jsonify()= "{\"i\":$id,\"n\":${JsonPrimitive(course)},\"l\":${JsonPrimitive(fullName)},\"y\":${isFree.plus(false)}}"
}
