/*
 * Tests pure rules: merging fetched days into stored ones, the HISTORY JSON round trip, and the
 * German label getLastUpdateTimestamp picks from a timestamp's age.
 */
package com.cybenex.tame

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.Calendar
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class RulesTest {
    /**
     * One lesson from minute 480 to minute 525, with every boolean flag set to true.
     */
    private val lesson = TimetableLesson(480, 525, listOf(TimetableClazzes("5a", "Klasse 5a")), TimetableRoom("R101", true), TimetableSubject(7, "MA", "Mathematik", true), TimetableTeacher("MUE", true))

    @Test
    fun newDaysReplaceStoredDaysOfTheSameDate() {
        val monday = Day("2026-12-14", listOf(lesson))
        val storedMonday = Day("2026-12-14", listOf())
        val tuesday = Day("2026-12-15", listOf())
        // Stored days whose date is not in the new list come first, followed by the new days. So
        // the Monday without lessons is replaced, and the result is [tuesday, monday].
        val merged = listOf(monday).merge(listOf(storedMonday, tuesday))
        assertEquals(listOf(tuesday, monday), merged)
        // A null stored list returns the very same Day instance.
        assertSame(monday, listOf(monday).merge(null).single())
    }

    @Test
    fun historyRoundTrip() {
        // The second lesson has blank names, no classes and false flags, which covers the empty
        // case.
        val days = listOf(Day("2026-12-14", listOf(lesson, TimetableLesson(530, 575, listOf(), TimetableRoom("", false), TimetableSubject(8, "DE", "Deutsch", false), TimetableTeacher("", false)))), Day("2026-12-15", listOf()))
        val json = API.daysToJson(days)
        val back = API.timetableByJson(Json.parseToJsonElement(json).jsonObject)
        // Writing the parsed days out again must give identical JSON.
        assertEquals(json, API.daysToJson(back))
        val read = back[0].timetableLessons[0]
        assertEquals(listOf("R101", "MA", "Mathematik", "MUE"), listOf(read.timetableRoom.name, read.timetableSubject.course, read.timetableSubject.fullName, read.timetableTeacher.name))
        assertTrue(read.timetableRoom.isChange && read.timetableSubject.isFree)
        assertEquals(listOf(480, 525, 7), listOf(read.startInMin, read.endInMin, read.timetableSubject.id))
    }

    @Test
    fun lastUpdateTextByAge() {
        // getLastUpdateTimestamp needs an API instance, and its callback is unused here.
        val api = API("V-Plan", appPrefs(), ApplicationProvider.getApplicationContext()) {}
        val day = 24 * 60 * 60 * 1000L
        val now = System.currentTimeMillis()
        // Builds the expected H:mm text, for example 9:05, with only the minutes padded.
        fun time(millis: Long) = Calendar.getInstance().apply { timeInMillis = millis }.let { "${it.get(Calendar.HOUR_OF_DAY)}:${it.get(Calendar.MINUTE).toString().padStart(2, '0')}" }
        assertEquals("Heute, ${time(now)}", api.getLastUpdateTimestamp(now))
        // One day and one minute ago reads as Gestern, and two days and one minute ago as
        // Vorgestern.
        assertEquals("Gestern, ${time(now - day - 60_000)}", api.getLastUpdateTimestamp(now - day - 60_000))
        assertEquals("Vorgestern, ${time(now - 2 * day - 60_000)}", api.getLastUpdateTimestamp(now - 2 * day - 60_000))
        // Another day of this week, three or more days away: weekday and hour
        val week = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR)
        // Tries one to six days ahead, then three to six days back. The first candidate in this
        // week that lies outside 0 to 2 days before now is used.
        val sameWeek = (listOf(1L, 2L, 3L, 4L, 5L, 6L).map { now + it * day + 60_000 } + listOf(3L, 4L, 5L, 6L).map { now - it * day - 60_000 })
            .first { Calendar.getInstance().apply { timeInMillis = it }.get(Calendar.WEEK_OF_YEAR) == week && (now - it) / day !in 0L..2L }
        val sameWeekCalendar = Calendar.getInstance().apply { timeInMillis = sameWeek }
        val weekday = arrayOf("Sonntag", "Montag", "Dienstag", "Mittwoch", "Donnerstag", "Freitag", "Samstag")[sameWeekCalendar.get(Calendar.DAY_OF_WEEK) - 1]
        // The expected label is the weekday name and the hour, for example "Montag 14 Uhr".
        assertEquals("$weekday ${sameWeekCalendar.get(Calendar.HOUR_OF_DAY)} Uhr", api.getLastUpdateTimestamp(sameWeek))
        // Older: day.month
        val old = Calendar.getInstance().apply { set(2025, Calendar.MARCH, 9, 10, 0) }
        // Older timestamps show day.month without the year or padding.
        assertEquals("9.3", api.getLastUpdateTimestamp(old.timeInMillis))
        // Nothing stored: the epoch
        assertEquals("1.1", api.getLastUpdateTimestamp())
    }
}
