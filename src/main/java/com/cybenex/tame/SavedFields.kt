/*
 * Builds the teacher, student, room, class and time grid lists from semicolon-separated string
 * sets cached in SharedPreferences, and uses the API for any list that is not cached. When all
 * five lists are cached, getByPrefs returns them at once. Otherwise it returns a partial result
 * right away and later passes a complete one to the callback from an async block. copy fills each
 * null argument from the receiver.
 */
package com.cybenex.tame

import android.content.SharedPreferences

class SavedFields(
    val teachers: List<TeacherField>,
    val students: List<StudentField>,
    val rooms: List<RoomField>,
    val clazzes: List<ClazzField>,
    val timegrid: List<TimegridField>,
) {
    companion object {
        /**
         * Empty base for the partial result; copy replaces only the lists found in preferences.
         */
        private val DEMO: SavedFields = SavedFields(emptyList(), emptyList(), emptyList(), emptyList(), emptyList())
        fun getByPrefs(prefs: SharedPreferences, api: API, asyncFetched: (SavedFields) -> Unit): SavedFields {
            // Each entry is split on ";" and a non-numeric number part becomes 0, so "3;7" gives
            // TimegridField(3, 7) and "x;7" gives TimegridField(0, 7); an entry with too few parts
            // throws IndexOutOfBoundsException.
            val prefTimegrid: List<TimegridField>? = prefs.getStringSet(SPK.TIMEGRID, null)?.map {
                val split = it.split(";")
                TimegridField(split[0].toIntOrNull() ?: 0, split[1].toIntOrNull() ?: 0)
            }
            val prefStudents: List<StudentField>? = prefs.getStringSet(SPK.ALLSTUDENTS, null)?.map {
                val split = it.split(";")
                StudentField(split[0], split[1].toIntOrNull() ?: 0)
            }
            val prefTeachers: List<TeacherField>? = prefs.getStringSet(SPK.ALLTEACHERS, null)?.map {
                val split = it.split(";")
                // Teacher entries need three parts, such as "a;b;5", where the other kinds need
                // two.
                TeacherField(split[0], split[1], split[2].toIntOrNull() ?: 0)
            }
            val prefRooms: List<RoomField>? = prefs.getStringSet(SPK.ALLROOMS, null)?.map {
                val split = it.split(";")
                RoomField(split[0], split[1].toIntOrNull() ?: 0)
            }
            val prefClazzes: List<ClazzField>? = prefs.getStringSet(SPK.ALLCLAZZES, null)?.map {
                val split = it.split(";")
                ClazzField(split[0], split[1].toIntOrNull() ?: 0)
            }
            // Only when all five keys exist does the method skip both the API and the callback.
            if(prefTimegrid !== null && prefStudents !== null && prefTeachers !== null && prefRooms !== null && prefClazzes !== null) {
                return SavedFields(prefTeachers, prefStudents, prefRooms, prefClazzes, prefTimegrid)
            }
            // Only the missing lists are fetched, each with -1 and a blocking get(); the cached
            // lists are reused as they are in the callback result.
            async {
                asyncFetched(
                    SavedFields(
                        prefTeachers ?: api.getTeacherField(-1).get(),
                        prefStudents ?: api.getStudentField(-1).get(),
                        prefRooms ?: api.getRoomField(-1).get(),
                        prefClazzes ?: api.getClazzField(-1).get(),
                        prefTimegrid ?: api.getTimegridField(-1).get(),
                    ))
            }
            // Lists missing from preferences stay empty here, so callers first get this result and
            // later the full one through asyncFetched.
            return DEMO.copy(prefTeachers, prefStudents, prefRooms, prefClazzes, prefTimegrid)
        }
    }

    /**
     * A null argument keeps this instance's list, so one call can replace any subset of the five
     * lists.
     */
    fun copy(teachers: List<TeacherField>?, students: List<StudentField>?, rooms: List<RoomField>?, clazzes: List<ClazzField>?, timegrid: List<TimegridField>?): SavedFields {
        return SavedFields(
            teachers ?: this.teachers,
            students ?: this.students,
            rooms ?: this.rooms,
            clazzes ?: this.clazzes,
            timegrid ?: this.timegrid,
        )
    }
 }
