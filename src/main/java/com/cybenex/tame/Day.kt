/*
 * Pairs a date with its lessons and renders them as a JSON "key":[...] fragment.
 */
package com.cybenex.tame

class Day(
  val date: String,
  val timetableLessons: List<TimetableLesson>,
) {
  fun jsonify(): String{
    return "\"${date}\":[${timetableLessons.joinToString(",") { it.jsonify() }}]"
  }
}
