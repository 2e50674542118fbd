/*
 * Wraps a timetable as a list of Day values, nothing more.
 */
package com.cybenex.tame

class TameResponse(
    val timeTable: List<Day>
)
