/*
 * Names the SharedPreferences keys the app reads and writes; SavedFields reads the five ALL* and
 * TIMEGRID keys as string sets, one semicolon-separated entry per item.
 */
package com.cybenex.tame

class SPK {
    companion object {
        const val DIDONBOARD = "DIDONBOARD"


        const val ALLSTUDENTS = "ALLSTUDENTS"
        const val ALLTEACHERS = "ALLTEACHERS"
        const val ALLROOMS = "ALLROOMS"
        const val ALLCLAZZES = "ALLCLAZZES"
        const val TIMEGRID = "TIMEGRID"

        const val ALLSTUDENTSV = "ALLSTUDENTSV"
        const val ALLTEACHERSV = "ALLTEACHERSV"
        const val ALLROOMSV = "ALLROOMSV"
        const val ALLCLAZZESV = "ALLCLAZZESV"
        const val TIMEGRIDV = "TIMEGRIDV"

        const val HISTORY = "HISTORY"

        const val ALLPINS = "ALLPINS"

        const val DEFAULTSTUDENTLASTUPDATETIMESTAMP = "DEFAULTSTUDENTLASTUPDATETIMESTAMP"

        const val SETTINGS = "SETTINGS"
    }
}
