package com.cybenex.tame

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.net.ServerSocket
import java.time.DayOfWeek
import java.time.LocalDate
import org.junit.After
import org.junit.Rule

/** Starts stubs/TameApiServer.java on a loopback port (a free one by default) and points tame.api at it. */
class StubServer(dataFile: String = "stubs/school.json", val port: Int = ServerSocket(0).use { it.localPort }) : AutoCloseable {
    private val process = ProcessBuilder(
        System.getProperty("java.home") + "/bin/java", "stubs/TameApiServer.java", port.toString(), dataFile
    ).redirectErrorStream(true).start()

    init {
        // The server prints one line once it listens.
        process.inputStream.bufferedReader().readLine()
        System.setProperty("tame.api", "http://127.0.0.1:$port/_api.php")
    }

    override fun close() {
        process.destroy()
        process.waitFor()
    }
}

/** Points tame.api at a loopback port where no server listens. */
fun noServer() = System.setProperty("tame.api", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/_api.php")

/** MainActivity's preferences, as it opens them. */
fun appPrefs(): SharedPreferences =
    ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("MainActivity", Context.MODE_PRIVATE)

/** An onboarded install whose default person is the student Mia Bauer (class 5a). */
fun onboarded(settings: String = "1.5;Short;true;Student:Mia Bauer:2") =
    appPrefs().edit().putBoolean(SPK.DIDONBOARD, true).putString(SPK.SETTINGS, settings).commit()

/**
 * Base of the tests that start MainActivity: each activity is closed after its test, so that no
 * composition of it keeps running into the next test.
 */
abstract class AppTest {
    @get:Rule
    val composeRule = createEmptyComposeRule()
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { scenarios += it }

    @After
    fun closeActivities() = scenarios.forEach { it.close() }
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) = waitUntil(20_000) {
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
}

/** Every text on the screen, in tree order. */
fun ComposeTestRule.texts(): List<String> {
    fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: listOf()) + node.children.flatMap { texts(it) }
    return texts(onRoot(useUnmergedTree = true).fetchSemanticsNode())
}

fun ComposeTestRule.waitForNoText(text: String) = waitUntil(20_000) {
    onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()
}

/** The school day that the timetable scrolls to: today, or the next Monday at a weekend. */
fun shownDay(): LocalDate = LocalDate.now().let { if (it.dayOfWeek.value > 5) it.with(DayOfWeek.MONDAY).plusWeeks(1) else it }
