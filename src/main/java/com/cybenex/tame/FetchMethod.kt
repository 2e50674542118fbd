/*
 * Lists fetch kinds, each carrying the lowercase name string it sends.
 */
package com.cybenex.tame

enum class FetchMethod(val fetchName: String) {
  Timetable("timetable"),
  Fields("fields"),
  FreeRooms("freerooms")
}
