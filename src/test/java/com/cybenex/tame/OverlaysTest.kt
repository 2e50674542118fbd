/*
 * UI tests for the pinned list, the search overlay and the free-rooms list. They run on a fixed
 * 411 by 891 dp screen, against a StubServer or with no server. The search tests cover type chips,
 * ranking, paging and pinning. displaying waits on the activity's api until the expected timetable
 * is open, and search types into the only text field.
 */
package com.cybenex.tame

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class OverlaysTest : AppTest() {
    // A search result: a clickable row with its type icon and a pin button
    private val resultRow = hasClickAction() and hasAnyChild(hasClickAction()) and (hasContentDescription("Student") or hasContentDescription("Teacher") or hasContentDescription("Clazz") or hasContentDescription("Room"))

    /**
     * Polls for up to 20 seconds, reading the api's current timetable name on the activity through
     * onActivity.
     */
    private fun displaying(scenario: androidx.test.core.app.ActivityScenario<MainActivity>, name: String) = composeRule.waitUntil(20_000) {
        var shown: String? = null
        scenario.onActivity { shown = it.api.currentlyDisplayingTimetable?.name }
        shown == name
    }

    /**
     * Clicks the field first so it has focus, then replaces its whole text.
     */
    private fun search(text: String) = composeRule.onNode(hasSetTextAction()).performClick().performTextReplacement(text)

    @Test
    fun pinnedListsOpensAndUnpins() = StubServer().use {
        onboarded()
        // One room and one teacher are pinned before launch.
        appPrefs().edit().putString(SPK.ALLPINS, "[${RoomField("R101", 1).jsonify()},${TeacherField("Anna Berg", "BER", 1).jsonify()}]").commit()
        val scenario = launch()
        composeRule.waitForText("Heute, ", substring = true)
        // This is HISTORY after the default person's load. It is compared again after R101 is
        // opened.
        val history = appPrefs().getString(SPK.HISTORY, "")
        composeRule.onNodeWithContentDescription("Pinned").performClick()
        composeRule.onNodeWithText("Angepinnt").assertExists()
        composeRule.onNode(hasClickAction() and hasContentDescription("Teacher")).assertExists()
        // Picking a pinned entry closes the list and opens that entry's timetable.
        composeRule.onNode(hasClickAction() and hasText("R101")).performClick()
        composeRule.waitForNoText("Angepinnt")
        displaying(scenario, "R101")
        // Only lessons in R101 are shown, and HISTORY is the default person's
        composeRule.waitUntil(20_000) { composeRule.texts().none { it in listOf("R102", "R103", "Turnhalle", "Musiksaal", "Aula!") } }
        assertEquals(history, appPrefs().getString(SPK.HISTORY, ""))

        composeRule.onNodeWithContentDescription("Pinned").performClick()
        // The clickable child under the Anna Berg text is its pin button, and clicking it unpins.
        composeRule.onNode(hasClickAction() and hasParent(hasText("Anna Berg"))).performClick()
        // The test leaves for Timeline and reopens the list, then checks that R101 is still pinned
        // and Anna Berg is gone.
        composeRule.onNodeWithContentDescription("Timeline").performClick()
        composeRule.onNodeWithContentDescription("Pinned").performClick()
        composeRule.onNode(hasClickAction() and hasText("R101")).assertExists()
        composeRule.onNodeWithText("Anna Berg").assertDoesNotExist()
    }

    @Test
    fun searchRanksFiltersPinsAndOpens() = StubServer().use {
        onboarded()
        val scenario = launch()
        composeRule.onNodeWithContentDescription("Search").performClick()
        // With an empty search, no result rows are shown.
        composeRule.onAllNodes(resultRow).assertCountEquals(0)
        search("Berg")
        composeRule.waitForText("Anna Berg (BER)")
        val order = listOf("Anna Berg (BER)", "Noah Berger", "Jonas Bergmann (BMN)", "Clara Weinberg (WEI)")
        // The on-screen order of the matches must equal this ranking.
        assertEquals(order, composeRule.texts().filter { it in order })
        composeRule.onAllNodes(resultRow).assertCountEquals(4)
        // Teachers are found by kz too
        search("bmn")
        composeRule.onNodeWithText("Jonas Bergmann (BMN)").assertExists()
        // The chips filter by type; with all off nothing is listed
        search("Berg")
        // The chips toggle, and switching off Lehrer removes the teacher matches.
        composeRule.onNodeWithText("Lehrer").performClick()
        composeRule.onNodeWithText("Anna Berg (BER)").assertDoesNotExist()
        composeRule.onNodeWithText("Noah Berger").assertExists()
        for (chip in listOf("Schüler", "Klassen", "Räume")) composeRule.onNodeWithText(chip).performClick()
        composeRule.onAllNodes(resultRow).assertCountEquals(0)
        // Clicking all four chips again turns every type back on.
        for (chip in listOf("Schüler", "Lehrer", "Klassen", "Räume")) composeRule.onNodeWithText(chip).performClick()
        // 7 rows, then all, then 7 again
        search("e")
        // A long match list shows seven rows until Weitere is clicked.
        composeRule.onAllNodes(resultRow).assertCountEquals(7)
        composeRule.onNodeWithText("Weitere").performClick()
        assertTrue(composeRule.onAllNodes(resultRow).fetchSemanticsNodes().size > 8)
        // Weniger sits below the expanded list, so the test scrolls to it before clicking.
        composeRule.onNodeWithText("Weniger").performScrollTo().performClick()
        composeRule.onAllNodes(resultRow).assertCountEquals(7)
        // The pin icon pins and unpins
        search("Noah")
        // The pin is the clickable node whose parent carries the name.
        val pin = composeRule.onNode(hasClickAction() and hasParent(hasText("Noah Berger")))
        pin.performClick()
        assertTrue(appPrefs().getString(SPK.ALLPINS, "")!!.contains("Noah Berger"))
        pin.performClick()
        assertFalse(appPrefs().getString(SPK.ALLPINS, "")!!.contains("Noah Berger"))
        // A match opens its timetable on tab 0
        composeRule.onNodeWithText("Noah Berger").performClick()
        displaying(scenario, "Noah Berger")
        // The chip labels disappear once the search overlay has closed.
        composeRule.waitForNoText("Räume")
    }

    @Test
    fun freeRoomsListOpenAndClose() = StubServer().use {
        onboarded()
        // Reads the stub's free-rooms answer and takes the text after each "r" key as a room name.
        val free = URL("${System.getProperty("tame.api")}?key=k&pass=V-Plan&method=freerooms").readText()
            .split("\"r\":\"").drop(1).map { it.substringBefore('"') }
        val scenario = launch()
        composeRule.onNodeWithContentDescription("Search").performClick()
        composeRule.onNodeWithText("Freie Räume").performClick()
        // Waiting for the last name ensures the whole list has rendered.
        composeRule.waitForText(free.last())
        // Rooms named R… first, each group by name
        val sorted = free.sorted().sortedBy { !it.startsWith("R") }
        // Only texts after the Freie Räume header are compared, so matching names elsewhere do not
        // count.
        assertEquals(sorted, composeRule.texts().dropWhile { it != "Freie Räume" }.filter { it in free })
        // The header toggles the list closed, and the next click opens it again.
        composeRule.onNodeWithText("Freie Räume").performClick()
        composeRule.waitForNoText(free.last())
        composeRule.onNodeWithText("Freie Räume").performClick()
        composeRule.waitForText(sorted.first())
        // Picking a free room opens its timetable and closes the overlay.
        composeRule.onNode(hasClickAction() and hasText(sorted.first())).performClick()
        displaying(scenario, sorted.first())
        composeRule.waitForNoText("Freie Räume")
    }

    @Test
    fun freeRoomsCloseWhenServerIsUnreachable() {
        onboarded()
        noServer()
        launch()
        composeRule.onNodeWithContentDescription("Search").performClick()
        composeRule.onNodeWithText("Freie Räume").performClick()
        // Without a server, the Keine Verbindung toast appears and no text containing TTT remains.
        composeRule.waitUntil(20_000) { ShadowToast.getTextOfLatestToast() == "Keine Verbindung" && composeRule.onAllNodesWithText("TTT", substring = true).fetchSemanticsNodes().isEmpty() }
    }
}
