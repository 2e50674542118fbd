/*
 * Exercises the timetable screen of MainActivity. Each test first writes preferences: a HISTORY of
 * days serialised by API.daysToJson, field lists, a time grid and a settings string. It then
 * either starts the server process or points tame.api at a dead port, launches the activity, and
 * checks composed texts, content descriptions, toasts or stored preferences. The lesson and
 * storedDay helpers build that data, and dateText is the heading expected for shownDay.
 */
package com.cybenex.tame

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeLeft
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.format.TextStyle
import java.util.Locale
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class TimetableTest : AppTest() {
    /**
     * Day and month come from integer fields, so they carry no leading zeros, and onNodeWithText
     * matches this whole text exactly.
     */
    private val dateText = shownDay().let { "der ${it.dayOfMonth}.${it.monthValue}.${it.year}" }

    /**
     * Times are minutes after midnight and each lesson lasts 45, so lesson(480, …) runs from 480
     * to 525, that is 8:00 to 8:45. The subject id is the name's hash and its short name the first
     * two characters, so equal names give equal subjects; every lesson belongs to class 5a.
     */
    private fun lesson(start: Int, subject: String, room: String = "R101", teacher: String = "MUE", changed: Boolean = false, cancelled: Boolean = false) =
        TimetableLesson(start, start + 45, listOf(TimetableClazzes("5a", "Klasse 5a")), TimetableRoom(room, changed), TimetableSubject(subject.hashCode(), subject.take(2), subject, cancelled), TimetableTeacher(teacher, false))

    /** Stored fields and a HISTORY whose shown day has lessons at 8:00, 8:50, 10:45 (two) and 11:50. */
    private fun storedDay() {
        // Französisch and Latein both start at 645, which forms the two-lesson block. The grid
        // period 595–640 falls between the lessons at 530 and 645 with no lesson of its own, while
        // 760–805 comes after the last lesson at 710.
        val day = Day(shownDay().toString(), listOf(
            lesson(480, "Mathematik"), lesson(530, "Deutsch", room = "", teacher = ""),
            lesson(645, "Französisch", room = "R202", changed = true), lesson(645, "Latein", room = "R210"),
            lesson(710, "Biologie", cancelled = true),
        ))
        // Stored out of order: a later and an earlier day around the shown one
        val days = listOf(Day(shownDay().plusDays(7).toString(), listOf(lesson(480, "Musik"))), Day(shownDay().minusDays(7).toString(), listOf()), day)
        // The teacher entry maps the code MUE to Peter Müller, which lets the VNachname format
        // show P. Müller. The other field sets are stored empty.
        appPrefs().edit().putString(SPK.HISTORY, API.daysToJson(days))
            .putStringSet(SPK.ALLTEACHERS, setOf("Peter Müller;MUE;4")).putStringSet(SPK.ALLSTUDENTS, setOf())
            .putStringSet(SPK.ALLROOMS, setOf()).putStringSet(SPK.ALLCLAZZES, setOf())
            .putStringSet(SPK.TIMEGRID, setOf("480;525", "530;575", "595;640", "645;690", "710;755", "760;805")).commit()
    }

    @Test
    fun firstLoadShowsDefaultPersonsTimetableFromServer() = StubServer().use {
        onboarded()
        val lastWeek = shownDay().minusDays(7)
        // A day a week back whose lesson has a teacher code no other lesson uses, so that lesson
        // can be told apart from the server's days.
        appPrefs().edit().putString(SPK.HISTORY, API.daysToJson(listOf(Day(lastWeek.toString(), listOf(lesson(480, "Sonderkurs", teacher = "XYZ")))))).commit()
        launch()
        // The stored day shows at once; then the server's days join it, scrolled to today
        composeRule.onNodeWithText("der ${lastWeek.dayOfMonth}.${lastWeek.monthValue}.${lastWeek.year}").assertExists()
        composeRule.waitForText("Heute, ", substring = true)
        composeRule.waitForText(dateText)
        composeRule.onNodeWithText("XYZ").assertDoesNotExist()
        composeRule.onNodeWithText(shownDay().dayOfWeek.getDisplayName(TextStyle.FULL, Locale.GERMAN)).assertExists()
        composeRule.onNodeWithContentDescription("Refresh failed").assertDoesNotExist()
        composeRule.waitForText("MUE")
        // Afterwards the stored HISTORY contains a date a week after the shown day, so the
        // server's days were written back to preferences and not only displayed.
        assertTrue(appPrefs().getString(SPK.HISTORY, "")!!.contains(shownDay().plusDays(7).toString()))
    }

    @Test
    fun storedDayShowsLessonsGroupsAndGapsOffline() {
        storedDay()
        onboarded("1.5;VNachname;true;Student:Mia Bauer:2")
        // noServer leaves tame.api on a port with no listener, so the fetch fails. The test sees
        // this as the toast and the failure icon, while the stored day stays visible.
        noServer()
        launch()
        // Shown at once, scrolled to today; the server is unreachable
        composeRule.onNodeWithText(dateText).assertExists()
        composeRule.waitUntil(20_000) { ShadowToast.getTextOfLatestToast() == "Keine Verbindung" }
        composeRule.onNodeWithContentDescription("Refresh failed").assertExists()
        composeRule.onNodeWithText("MA").assertExists()
        composeRule.waitForText("P. Müller")
        // No room or teacher: "Keiner"; a changed room: "!"
        assertEquals(2, composeRule.onAllNodesWithText("Keiner").fetchSemanticsNodes().size)
        composeRule.onNodeWithText("R202!").assertExists()
        // Two lessons at 10:45 form one block (both names in its bar, then a row each) that expands
        assertEquals(2, composeRule.onAllNodesWithText("LA").fetchSemanticsNodes().size)
        composeRule.onNodeWithContentDescription("Weitere").performClick()
        composeRule.onNodeWithText("R210").assertExists()
        // The free period 9:55 before a later lesson is a gap; the one after the last lesson (12:40) is not
        composeRule.onNodeWithText("9:55").assertExists()
        composeRule.onNodeWithText("12:40").assertDoesNotExist()
        composeRule.onNodeWithText("BIO").assertExists()
    }

    @Test
    fun sameSubjectTwiceADayShowsBoth() {
        // Both lessons are Mathematik and get the same subject id from lesson(). Counting two MA
        // nodes shows that neither is dropped as a duplicate.
        appPrefs().edit().putString(SPK.HISTORY, API.daysToJson(listOf(Day(shownDay().toString(), listOf(lesson(480, "Mathematik"), lesson(645, "Mathematik")))))).commit()
        onboarded()
        noServer()
        launch()
        assertEquals(2, composeRule.onAllNodesWithText("MA").fetchSemanticsNodes().size)
    }

    @Test
    @Config(qualifiers = "w600dp-h1000dp")
    fun flingAfterZoomChangeEndsOnWholeDay() {
        // Eight days, from three before to four after the shown day, each with one lesson, so a
        // fling has days on both sides to pass.
        appPrefs().edit().putString(SPK.HISTORY, API.daysToJson((-3L..4L).map { Day(shownDay().plusDays(it).toString(), listOf(lesson(480, "Mathematik"))) })).commit()
        // Zoom 5: two days side by side
        onboarded("0.75;Short;true;Student:Mia Bauer:2")
        noServer()
        launch()
        composeRule.onNodeWithContentDescription("Settings").performClick()
        // The zoom is changed inside the running activity, from 5 to 10, so the fling is measured
        // after a zoom change rather than at the startup zoom.
        composeRule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(10f) }
        composeRule.onNodeWithContentDescription("Timeline").performClick()
        // Zoom 10: one day fills the width, and a fling ends with one day centred
        composeRule.onRoot().performTouchInput { swipeLeft() }
        composeRule.waitForIdle()
        val width = composeRule.onRoot().fetchSemanticsNode().size.width.toFloat()
        // Only headings with a laid-out width count. Each centre's x is taken modulo the screen
        // width, so a heading centred on any whole page passes: with width W, a centre at 1.5W
        // gives 0.5W. The assertion then allows under 2 pixels of difference from W/2.
        val centres = composeRule.onAllNodesWithText("der ", substring = true).fetchSemanticsNodes().filter { it.boundsInRoot.width > 0 }.map { it.boundsInRoot.center.x.mod(width) }
        assertTrue(centres.isNotEmpty() && centres.all { abs(it - width / 2) < 2 })
    }

    @Test
    fun noDaysShowsNoTimetable() {
        onboarded()
        noServer()
        launch()
        composeRule.onNodeWithText("Kein Stundenplan verfügbar").assertExists()
    }

    @Test
    fun pullToRefreshReloadsDisplayedTimetable() {
        storedDay()
        onboarded()
        // The first StubServer only reserves a free port and sets tame.api to it, then closes at
        // once, so the launch finds nothing there and the fetch fails. The second server is
        // started on that same port, so the refresh reaches a server without tame.api changing.
        val port = StubServer().use { it.port }
        launch()
        composeRule.onNodeWithContentDescription("Refresh failed").assertExists()
        StubServer(port = port).use {
            composeRule.onRoot().performTouchInput { swipeDown(startY = height * 0.3f, endY = height * 0.9f) }
            composeRule.waitForText("Heute, ", substring = true)
            composeRule.onNodeWithContentDescription("Refresh failed").assertDoesNotExist()
            // The server's day replaced the stored one
            composeRule.waitForNoText("R202!")
        }
    }

    @Test
    fun backLeavesOverlaysThenAsksBeforeClosing() {
        onboarded()
        noServer()
        val scenario = launch()
        composeRule.onNodeWithContentDescription("Pinned").performClick()
        composeRule.onNodeWithText("Angepinnt").assertExists()
        // The first press closes the pinned overlay, the second only shows the exit warning toast,
        // and the third finishes the activity.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        composeRule.waitForNoText("Angepinnt")
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        composeRule.waitUntil { ShadowToast.getTextOfLatestToast() == "Klicke erneut um die App zu beenden" }
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        scenario.onActivity { assertTrue(it.isFinishing) }
    }

    @Test
    fun newAppVersionMarksSettings() {
        val data = java.io.File.createTempFile("school", ".json")
        // The copy is changed only if the data file contains exactly "appVersion": "0.0.0" with
        // that spacing; otherwise it equals the original and still reports 0.0.0.
        data.writeText(java.io.File("stubs/school.json").readText().replace("\"appVersion\": \"0.0.0\"", "\"appVersion\": \"1.2.0\""))
        onboarded()
        StubServer(data.path).use {
            launch()
            // The server puts appVersion only in its timetable answer, so waiting for today's
            // heading makes sure that answer has arrived before settings are opened.
            composeRule.waitForText("Heute, ", substring = true)
            composeRule.onNodeWithContentDescription("Settings").performClick()
            composeRule.onNodeWithText("Update (neue Version)").performClick()
            composeRule.onNodeWithText("Neue Version: 1.2.0").assertExists()
        }
    }
}
