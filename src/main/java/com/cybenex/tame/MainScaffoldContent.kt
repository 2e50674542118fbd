package com.cybenex.tame

import android.content.Context.MODE_PRIVATE
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.core.content.edit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import java.time.DayOfWeek
import java.time.LocalDate

class MainScaffoldContent(
    private val activity: MainActivity,
    private val settings: Settings
) {
    @Composable
    operator fun invoke(theme: ColorScheme) {
        Scaffold(modifier = Modifier
            .fillMaxSize(), containerColor = theme.primaryContainer) { innerPadding ->
            Box(Modifier.padding(innerPadding).fillMaxSize()) {
                var settingsState by remember { mutableStateOf(settings) }
                // This is true until onboarding is recorded, which keeps the UI on tab -1.
                var timetableState by remember { mutableStateOf(!activity.prefs.getBoolean("DIDONBOARD", false)) }
                var lastUpdate by remember { mutableStateOf(activity.api.getLastUpdateTimestamp()) }
                var connectionState by remember { mutableStateOf(Connection.Offline) }
                // This is set again on every recomposition, so the activity can push new settings
                // into this composition.
                activity.versionRecompose = { newVersion -> settingsState = newVersion }
                // Set once savedFields exists, since the state can't reference itself in its initializer
                var setSavedFieldsSetter: (SavedFields) -> Unit = {}
                var savedFields by remember {
                    mutableStateOf(
                        SavedFields.getByPrefs(
                            activity.prefs,
                            activity.api,
                            { setSavedFieldsSetter(it) }
                        )
                    )
                }
                // This is reassigned on every recomposition, so the callback given to getByPrefs
                // always writes through the current state.
                setSavedFieldsSetter = { savedFields = it }
                val timetableData = remember {
                    // Cached history is parsed first so something shows before the network
                    // answers. A missing value falls back to an empty JSON object.
                    val data = API.timetableByJson(Json.parseToJsonElement(activity.prefs.getString("HISTORY", "{}") ?: "{}").jsonObject).toMutableStateList()
                    // An id of -1 skips the network fetch, leaving only the cached data.
                    if(settings.defaultPerson.id!=-1) activity.api.getTimeTable(settings.defaultPerson, settings)
                        .failed {
                            activity.getSharedPreferences("info", MODE_PRIVATE).edit{
                                putBoolean("isOnline", false)
                            }
                        }
                        .get({ (lessonsList, failedClasses, serialized, updateTimestamp, connection) ->
                            // Try updating
                            if(lessonsList!=null){
                                // The remembered state list is refilled in place rather than
                                // replaced, so readers holding this list see the update.
                                data.clear()
                                data.addAll(lessonsList)
                                // A serialized timetable too large to store only shows a toast.
                                // The fresh data stays in memory for this session.
                                try {
                                    activity.prefs.edit { putString("HISTORY", serialized) }
                                } catch (_: OutOfMemoryError){
                                    Toast.makeText(activity, "Nicht mehr genug Speicher auf dem Gerät um den Stundenplan zwischenzuspeichern!", Toast.LENGTH_LONG).show()
                                }
                                activity.getSharedPreferences("info", MODE_PRIVATE).edit{
                                    putLong("lastUpdate", updateTimestamp)
                                    putBoolean("isOnline", true)
                                }
                            }
                            // This runs even when lessonsList is null, so notifiers are scheduled
                            // from cached data as well.
                            Tame.scheduleNotifiers(activity, data)
                            if(failedClasses.isNotEmpty()) Toast.makeText(activity, "Zurzeit ist das Beziehen von ${failedClasses.joinToString(", ")} von deinem Stundenplan fehlgeschlagen", Toast.LENGTH_SHORT).show()
                            lastUpdate = updateTimestamp
                            connectionState = connection
                        })
                    data
                }
                var currentTab by remember { mutableIntStateOf(if(timetableState) -1 else 0) }

                val navbarFloatTilt =
                    timetable(
                        timetableData,
                        theme,
                        savedFields,
                        settingsState,
                        currentTab,
                        lastUpdate,
                        connectionState,
                        {
                            LocalDate
                                .now()
                                .let{ today ->
                                    if (today.dayOfWeek==DayOfWeek.SUNDAY) {
                                        // On Sundays this switches to tab 1 and returns null
                                        // instead of a date.
                                        currentTab = 1
                                        null
                                    } else {
                                        // First upcoming day that has entries
                                        val daysOffset = timetableData.find { it.day.isAfter(today.minusDays(1)) }?.day?.toEpochDay() ?: today.toEpochDay()
                                        // Rounds the gap to the first entry on or after today down
                                        // to whole weeks. For example, with today at epoch day 100
                                        // and that entry at 110, the gap of 10 becomes 10 / 7 * 7
                                        // = 7, giving today + 7. With no such entry the gap is 0,
                                        // so today is used.
                                        today.plusDays((daysOffset - today.toEpochDay()) / 7 * 7)
                                    }
                                }
                        }
                    )
                // With the key Unit, this starts once and is not restarted when currentTab or
                // navbarFloatTilt change.
                LaunchedEffect(Unit) {
                    renderEffect(activity, navbarFloatTilt, currentTab)
                }
                val renderTimetable = renderTimetable(
                    activity,
                    settingsState,
                    timetableData,
                    navbarFloatTilt,
                    connectionState,
                    currentTab,
                    lastUpdate
                )
                AnimatedVisibility(
                    currentTab == -1,
                    enter = fadeIn(),
                    exit = fadeOut()
                ) {
                    animatedContent4(theme, settingsState, activity, renderTimetable, { timetableState = it }, { currentTab = it })
                }

                AnimatedVisibility(
                    currentTab == 2,
                    enter = fadeIn(),
                    exit = fadeOut()
                ) {
                    animatedContent5(theme, settingsState, activity)
                }

                AnimatedVisibility(
                    currentTab == 1,
                    enter = fadeIn(),
                    exit = fadeOut()
                ) {
                    animatedContent6(theme, settingsState, activity, renderTimetable)
                }
                AnimatedVisibility(
                    visible = currentTab==3,
                    enter = fadeIn(),
                    exit = fadeOut(),
                ) {
                    animatedContent7(
                        theme = theme,
                        activity = activity,
                        renderTimetable = renderTimetable,
                        settings = settingsState,
                        savedFields = savedFields
                    )
                }
                Box(Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 30.sDp(settingsState))) {
                    FloatingNavBar(currentTab, settingsState, theme) { newTab ->
                        if (timetableState) {
                            currentTab = -1
                        } else {
                            currentTab = newTab
                        }
                    }
                }
            }
        }
    }
}
