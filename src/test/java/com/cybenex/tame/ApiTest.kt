/*
 * Tests API against a StubServer. They check that the default person's timetable merges with
 * stored history, that field lists are fetched and stored when versions differ, and that other
 * people's timetables leave history alone. A fetch against a closed port must give null, run each
 * failure listener and end awaiting callers.
 */
package com.cybenex.tame

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ApiTest {
    /**
     * The same prefs are handed to api, so the tests read back exactly what API writes.
     */
    private val prefs = appPrefs()
    /**
     * Collects what API reports through its version callback. The first test expects nothing here.
     */
    private val versions = mutableListOf<String>()
    // Built as MainActivity builds it
    private val api = API("V-Plan", prefs, ApplicationProvider.getApplicationContext()) { versions += it }
    /**
     * Mia Bauer with id 2 is the default person, whose timetable is the one expected in HISTORY.
     */
    private val settings = Settings.getSettings(prefs).copy(defaultPerson = Searchable(SearchableEnum.Student, "Mia Bauer", 2))

    @Test
    fun defaultPersonIsMergedIntoHistoryAndFieldsAreStored() = StubServer().use {
        val old = Day("2020-01-06", listOf())
        // The stored 2020 day must survive the merge and come first.
        prefs.edit().putString(SPK.HISTORY, API.daysToJson(listOf(old))).commit()
        val days = runBlocking { api.getTimeTable(settings.defaultPerson, settings).get() }!!.timeTable
        // Current and next week's school days, after the stored day
        assertEquals(11, days.size)
        assertEquals("2020-01-06", days[0].date)
        assertEquals("Mia Bauer", api.currentlyDisplayingTimetable!!.name)
        // HISTORY holds exactly the returned days in the same order.
        val history = API.timetableByJson(Json.parseToJsonElement(prefs.getString(SPK.HISTORY, "")!!).jsonObject)
        assertEquals(days.map { it.date }, history.map { it.date })
        // A fetch for the default person updates this timestamp, so it must be within a minute of
        // now.
        assertTrue(System.currentTimeMillis() - prefs.getLong(SPK.DEFAULTSTUDENTLASTUPDATETIMESTAMP, 0) < 60_000)
        assertTrue(versions.isEmpty())
        // The server's field versions (1) differ from the stored ones (0): every list is fetched and stored
        val deadline = System.currentTimeMillis() + 20_000
        while (prefs.getInt(SPK.ALLTEACHERSV, 0) != 1 && System.currentTimeMillis() < deadline) Thread.sleep(50)
        // Teachers are stored as "name;kz;id" strings, and the time grid as "start;end" minutes.
        assertTrue(prefs.getStringSet(SPK.ALLTEACHERS, null)!!.contains("Anna Berg;BER;1"))
        assertTrue(prefs.getStringSet(SPK.TIMEGRID, null)!!.contains("480;525"))
        assertEquals(listOf(1, 1, 1, 1), listOf(SPK.ALLSTUDENTSV, SPK.ALLROOMSV, SPK.ALLCLAZZESV, SPK.TIMEGRIDV).map { prefs.getInt(it, 0) })
        assertEquals(20, prefs.getStringSet(SPK.ALLSTUDENTS, null)!!.size)

        // Another person's timetable is parsed but not saved
        val stamp = prefs.getLong(SPK.DEFAULTSTUDENTLASTUPDATETIMESTAMP, 0)
        val historyText = prefs.getString(SPK.HISTORY, "")
        // TeacherField takes a name, a kz and an id. Every lesson returned for it names the
        // teacher by the kz BER.
        val teacher = runBlocking { api.getTimeTable(TeacherField("Anna Berg", "BER", 1), settings).get() }!!.timeTable
        assertTrue(teacher.flatMap { it.timetableLessons }.all { it.timetableTeacher.name == "BER" })
        assertEquals(historyText, prefs.getString(SPK.HISTORY, ""))
        assertEquals(stamp, prefs.getLong(SPK.DEFAULTSTUDENTLASTUPDATETIMESTAMP, 0))
        // currentlyDisplayingTimetable follows the latest request even when that timetable is not
        // saved.
        assertEquals("Anna Berg", api.currentlyDisplayingTimetable!!.name)

        val free = runBlocking { api.getFreeRooms().get() }!!
        assertTrue(free.size >= 7 && free.all { it.type == SearchableEnum.Room && it.id > 0 })
    }

    @Test
    fun failedFetchRunsFailureListenerAndGivesNull() {
        // Closing the server at once leaves a port that nothing listens on.
        val port = StubServer().use { it.port }
        // The tame.api property points API at that dead port.
        System.setProperty("tame.api", "http://127.0.0.1:$port/_api.php")
        var failures = 0
        val timetable = runBlocking { api.getTimeTable(settings.defaultPerson, settings).failed { failures++ }.get() }
        val rooms = runBlocking { api.getFreeRooms().failed { failures++ }.get() }
        assertNull(timetable)
        assertNull(rooms)
        assertEquals(2, failures)
        // HISTORY stays unset because no fetch succeeded.
        assertNull(prefs.getString(SPK.HISTORY, null))
        // A fetch that throws ends its awaiting caller with the exception, instead of leaving it waiting
        val fields = runBlocking { withTimeout(10_000) { runCatching { api.getClazzField(1).get() } } }
        // withTimeout turns a hanging fetch into a test failure instead of a stuck run.
        assertEquals("Cant fetch server", fields.exceptionOrNull()?.message)
    }
}
