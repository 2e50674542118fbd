/*
 * Drives the settings screen of a launched MainActivity through Compose semantics. The first test
 * changes the teacher name format, the zoom slider and the default person, then checks the
 * timeline and the SETTINGS preference string. It then relaunches to see the values read back. The
 * second test seeds a settings string without a default person and leaves no reachable server.
 */
package com.cybenex.tame

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SettingsTest : AppTest() {
    @Test
    fun changedSettingsShowAtOnceAndAfterRestart() = StubServer().use<StubServer, Unit> {
        onboarded()
        val scenario = launch()
        composeRule.waitForText("MUE")
        composeRule.onNodeWithContentDescription("Settings").performClick()
        composeRule.onNodeWithText("Einstellungen").assertExists()

        // Each format reads on the first stored teacher
        composeRule.onNodeWithText("Lehrernamen").performClick()
        // Reads the first teacher from the preferences the app has filled, so the two format
        // labels are checked against a real name. Both labels assume that name has at least two
        // words split by a space.
        val teacher = SavedFields.getByPrefs(appPrefs(), API("V-Plan", appPrefs(), ApplicationProvider.getApplicationContext()) {}) {}.teachers.first()
        composeRule.onNodeWithText(teacher.name.split(" ").let { "${it[1]}, ${it[0]}" }).assertExists()
        composeRule.onNodeWithText(teacher.name.split(" ").let { "${it[0].take(1)}. ${it[1]}" }).performClick()
        composeRule.onNodeWithText("Zurück").performClick()

        // onNode demands exactly one node with a SetProgress action, here the zoom slider. The
        // action sets the slider to 15 directly instead of dragging it.
        composeRule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(15f) }
        composeRule.onNodeWithText("Zoom: 15").assertExists()

        composeRule.onNodeWithText("Standardstundenplan: Mia Bauer").performClick()
        composeRule.onNode(hasSetTextAction()).performTextReplacement("Theo")
        composeRule.onNodeWithText("Theo Schulz").performClick()
        composeRule.waitForText("Standardstundenplan: Theo Schulz")

        composeRule.onNodeWithContentDescription("Timeline").performClick()
        composeRule.waitForText("P. Müller")
        // The string holds the zoom factor, the name format, a flag and type:name:id of the
        // default person. The tests pair 0.75 with Zoom 5 and 2.25 with Zoom 15, so the factor is
        // the shown zoom times 0.15.
        assertEquals("2.25;VNachname;true;Student:Theo Schulz:19", appPrefs().getString(SPK.SETTINGS, ""))

        scenario.close()
        launch()
        composeRule.onNodeWithContentDescription("Settings").performClick()
        composeRule.onNodeWithText("Standardstundenplan: Theo Schulz").assertExists()
        composeRule.onNodeWithText("Zoom: 15").assertExists()
        // Theo's class has Paul Schäfer (SAE) every day
        composeRule.waitForText("P. Schäfer")
    }

    @Test
    fun storedSettingsWithoutDefaultPersonLoad() {
        onboarded("2.25;VNachname;true")
        noServer()
        launch()
        composeRule.onNodeWithContentDescription("Settings").performClick()
        composeRule.onNodeWithText("Zoom: 15").assertExists()
    }
}
