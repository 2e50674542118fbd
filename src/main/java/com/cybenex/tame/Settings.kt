/*
 * Holds the user's display settings and persists them as one semicolon-separated string in
 * SharedPreferences: getSettings parses it, while save stores asString under the same key, so both
 * sides must keep the same field order. The companion also picks a lesson's colour and label by
 * substring search, and sDp turns minutes into Dp using the stored scale.
 */
package com.cybenex.tame

import android.content.SharedPreferences
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import kotlin.math.roundToInt

class Settings(
    val dpPerMinute: Float,
    val teacherFormat: TeacherNames,
    val hasHistory: Boolean,
    val updateToVersion: String?,
    val defaultPerson: Searchable
) {
    /**
     * Rounds to the nearest step, so getZoom then zoom gives back the same value.
     */
    val zoom: Int get() = (dpPerMinute*(10f/1.5f)).roundToInt()
    /**
     * Inverse of zoom: each step is 0.15 dp per minute, so 10 gives the default 1.5.
     */
    fun getZoom(value: Int) = value*0.15f
    fun copy(
        dpPerMinute: Float = this.dpPerMinute,
        teacherNames: TeacherNames = this.teacherFormat,
        hasHistory: Boolean = this.hasHistory,
        updateToVersion: String? = this.updateToVersion,
        defaultPerson: Searchable = this.defaultPerson
    ) = Settings(dpPerMinute, teacherNames, hasHistory, updateToVersion, defaultPerson)
    /**
     * The person is packed as type:name:id; updateToVersion is not written, so getSettings
     * restores it as null.
     */
    fun asString(): String =
        "${dpPerMinute};${teacherFormat};${hasHistory};${defaultPerson.type}:${defaultPerson.name}:${defaultPerson.id}"
    /**
     * Matches kz against the lesson's teacher name and splits the full name at the first space
     * only: "X Y Z" gives first "X" and last "Y Z", so VNachname yields "X. Y Z". No match, or no
     * space in the name, returns the plain teacher name.
     */
    fun formatTeacher(teacher: TimetableTeacher, fields: List<TeacherField>): String =
        fields.firstOrNull {
            it.kz == teacher.name
        }?.let {
            val firstName = it.name.split(" ", limit = 2).getOrNull(0) ?: return@let teacher.name
            val lastName = it.name.split(" ", limit = 2).getOrNull(1) ?: return@let teacher.name
            when(teacherFormat){
                TeacherNames.Short              -> teacher.name
                TeacherNames.VN                 -> "${firstName.take(1)}. ${lastName.take(1)}."
                TeacherNames.VNachname          -> "${firstName.take(1)}. ${lastName}"
                TeacherNames.VornameN           -> "${firstName} ${lastName.take(1)}."
                TeacherNames.VornameNachname    -> "${firstName} ${lastName}"
                TeacherNames.NachnameVorname    -> "${lastName}, ${firstName}"
            }
        } ?: teacher.name
    companion object {
        fun getSettings(prefs: SharedPreferences): Settings {
            // Default when nothing is saved: 1.5 dp per minute, Short names, history on, student
            // id -1.
            val settingsText = prefs.getString(SPK.SETTINGS, null) ?: "1.5;Short;true;Student::-1"
            val rawSettings = settingsText.split(";")
            // A missing fourth field gives the default person, a student with id -1.
            val raw = (rawSettings.getOrNull(3) ?: "Student::-1").split(":")
            // A bad scale becomes 0f and a bad flag false, but fewer than three fields or an
            // unknown enum name throws instead.
            return Settings(
                rawSettings[0].toFloatOrNull() ?: 0f,
                TeacherNames.valueOf(rawSettings[1]),
                rawSettings[2].toBooleanStrictOrNull() ?: false,
                null,
                run {
                    // A missing name becomes empty; a missing or non-numeric id becomes -1.
                    Searchable(SearchableEnum.valueOf(raw.getOrNull(0) ?: "Student"), raw.getOrNull(1) ?: "", raw.getOrNull(2)?.toIntOrNull() ?: -1)
                }
            )
        }
        fun save(it: Settings, prefs: SharedPreferences) =
            prefs.edit().putString(SPK.SETTINGS, it.asString()).apply()
        /**
         * Searched in order and the first hit wins, so earlier entries take precedence for names
         * containing two search texts.
         */
        val subjectColors = listOf(
            LessonConfig("deutsch", "DE", Color(0xffff0000), null),
            LessonConfig("englisch", "EN", Color(0xffffb700), null),
            LessonConfig("darstellendes", "DSP", Color(0xffd900b2), null),
            LessonConfig("seminar", "SEM", Color(0xff2e8b57), null),
            LessonConfig("chemie", "CH", Color(0xff2e8b57), null),
            LessonConfig("geo", "GEO", Color(0xff00ad17), null),
            LessonConfig("sport", "SP", Color(0xffff7800), null),
            LessonConfig("philo", "PHILO", Color(0xff800080), null),
            LessonConfig("mathe", "MA", Color(0xff0070ff), null),
            LessonConfig("info", "INF", Color(0xff3e93ff), null),
            LessonConfig("wipo", "WIPO", Color(0xffffb6c1), null),
            LessonConfig("wirtschaft", "WIPO", Color(0xffffb6c1), null),
            LessonConfig("geschichte", "GE", Color(0xffffb6c1), null),
            LessonConfig("kunst", "KU", Color(0xffffb6c1), null),
            LessonConfig("franz", "FR", Color(0xff4a422e), null),
            LessonConfig("physik", "PH", Color(0xff3e93ff), null),
            LessonConfig("latein", "LA", Color(0xfff3b862), null),
            LessonConfig("musik", "MU", Color(0xffffb6c1), null),
            LessonConfig("bio", "BIO", Color(0xff00ad17), null),
            LessonConfig("reli", "RELI", Color(0xff800080), null),
        )
        /**
         * Case-insensitive containment test, so "Mathematik" hits "mathe"; with no match, the
         * course becomes the label in pink.
         */
        fun getLessonConfigByLesson(
            timetableLesson: TimetableLesson
        ): LessonConfig = subjectColors.firstOrNull {
            timetableLesson.timetableSubject.fullName
                .lowercase()
                .contains(it.search.lowercase())
        } ?: LessonConfig(
            "",
            timetableLesson.timetableSubject.course,
            Color(0xffffb6c1),
            null
        )
    }
}

/**
 * Minutes to Dp: 45 minutes at the default 1.5 gives 45 × 1.5 / 1.7 ≈ 39.7 dp.
 */
fun Int.sDp(settings: Settings)= Dp(this*settings.dpPerMinute/1.7f)
fun Double.sDp(settings: Settings) = Dp((this * settings.dpPerMinute/1.7f).toFloat())
/**
 * Its own JVM name avoids a clash with Int.sDp, whose JVM parameters are the same.
 */
@JvmName("sDpOf")
fun sDp(value: Int, settings: Settings) = value.sDp(settings)
