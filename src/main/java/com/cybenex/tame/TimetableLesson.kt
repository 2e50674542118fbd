/*
 * One lesson with start and end minutes, classes, room, subject and teacher. jsonify nests each
 * part's own JSON output under short keys. filler builds a placeholder for an empty time span,
 * marked by subject id -1, which is what isFiller checks.
 */
package com.cybenex.tame

class TimetableLesson(
    val startInMin: Int,
    val endInMin: Int,
    private val classes: List<TimetableClazzes>,
    val timetableRoom: TimetableRoom,
    val timetableSubject: TimetableSubject,
    val timetableTeacher: TimetableTeacher
) {
    fun isFiller()= timetableSubject.id == -1
    fun jsonify()= "{\"c\":[${classes.joinToString(",") { it.jsonify() }}],\"t\":${timetableTeacher.jsonify()},\"f\":${timetableSubject.jsonify()},\"r\":${timetableRoom.jsonify()},\"s\":$startInMin,\"e\":$endInMin}"
    companion object {
        fun filler(start: Int, end: Int): TimetableLesson = TimetableLesson(
            start,
            end,
            listOf(),
            TimetableRoom("filler", false),
            TimetableSubject(-1, "", "", false),
            TimetableTeacher("", false)
        )
    }
}
