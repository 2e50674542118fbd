/*
 * UI tests of onboarding that use the helpers inherited from AppTest. A new user walks through the
 * three steps against a StubServer and picks a default person; the test then checks the saved
 * settings, pins and history. A restart after onboarding must show the stored day without a server
 * and skip onboarding.
 */
package com.cybenex.tame

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class OnboardingTest : AppTest() {
    @Test
    fun newUserSetsUpDefaultPerson() = StubServer().use {
        launch()
        // On step 1, Beenden is disabled.
        composeRule.onNodeWithText("Beenden").assertIsNotEnabled()
        composeRule.onNodeWithText("Weiter").performClick()
        composeRule.onNodeWithText("Gib kurz das Untis Passwort ein").assertExists()
        // A wrong password leaves step 2 on screen.
        composeRule.onNode(hasSetTextAction()).performTextReplacement("Passwort123")
        composeRule.waitForIdle()
        composeRule.onNodeWithText("Gib kurz das Untis Passwort ein").assertExists()
        // The accepted value advances to step 3 on its own, without a button press.
        composeRule.onNode(hasSetTextAction()).performTextReplacement(ENV.UNTIS_KEY)
        composeRule.waitForText("Welcher Stundenplan soll beim Appstart aufgerufen werden?")
        composeRule.onNodeWithText("Beenden").assertIsEnabled()

        // Fields come from the server; at most two matches are listed
        composeRule.onNode(hasSetTextAction()).performTextReplacement("Berg")
        // Teachers are listed with their kz in parentheses.
        composeRule.waitForText("Anna Berg (BER)")
        composeRule.onNodeWithText("Noah Berger").assertExists()
        // Jonas Bergmann also matches "Berg" but falls outside the listed matches.
        composeRule.onNodeWithText("Jonas Bergmann (BMN)").assertDoesNotExist()
        composeRule.onNode(hasSetTextAction()).performTextReplacement("Mia")
        composeRule.waitForText("Mia Bauer")
        // Picking an entry saves it as the default, pins it, ends onboarding and loads its
        // timetable.
        composeRule.onNodeWithText("Mia Bauer").performClick()

        composeRule.waitForNoText("Willkommen")
        // "Heute, " is the last-update label, so the timetable has been fetched.
        composeRule.waitForText("Heute, ", substring = true)
        composeRule.waitForText("MUE")
        val prefs = appPrefs()
        assertTrue(prefs.getBoolean(SPK.DIDONBOARD, false))
        // Settings are stored ";"-separated, and the fourth part holds defaultPerson as
        // Type:name:id.
        assertEquals("Student:Mia Bauer:2", prefs.getString(SPK.SETTINGS, "")!!.split(";")[3])
        // ALLPINS is a JSON array, and after onboarding it holds only the chosen person.
        assertEquals(listOf("Mia Bauer"), Json.parseToJsonElement(prefs.getString(SPK.ALLPINS, "[]")!!).jsonArray.map { Searchable.parse(it.jsonObject) }.map { it.name })
        assertTrue(prefs.getString(SPK.HISTORY, "")!!.contains(shownDay().toString()))
    }

    @Test
    fun restartAfterOnboardingShowsSavedTimetable() {
        onboarded()
        // The only day comes from HISTORY, and noServer keeps it from being refetched.
        appPrefs().edit().putString(SPK.HISTORY, API.daysToJson(listOf(Day(shownDay().toString(), listOf())))).commit()
        noServer()
        launch()
        // The header shows the day, month and year as unpadded numbers joined by dots.
        composeRule.waitForText("der ${shownDay().dayOfMonth}.${shownDay().monthValue}.${shownDay().year}")
        assertEquals(0, composeRule.onAllNodesWithText("Willkommen").fetchSemanticsNodes().size)
    }
}
