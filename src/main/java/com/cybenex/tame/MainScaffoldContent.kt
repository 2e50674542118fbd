/*
 * Builds the app's main screen inside a full-size scaffold. All of its state is created in one
 * composition: settings, onboarding flag, last update time, connection status, saved fields, the
 * timetable list and the current tab. The helpers receive the state holders rather than plain
 * values, so they can write back into this screen. The timetable is composed first and returns a
 * scroll-to-today function, which the back-press handler, the first load and the shared renderer
 * all reuse. Overlays for onboarding (-1), pinned (1), settings (2) and search (3) fade in by tab
 * number, and a floating nav bar switches between them.
 */
package com.cybenex.tame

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
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

/**
 * The settings passed in only seed settingsState and drive the one-time timetable load; later
 * changes live in settingsDelegate.
 */
class MainScaffoldContent(
    private val activity: MainActivity,
    private val settings: Settings
) {
    @Composable
    operator fun invoke(theme: ColorScheme) {
        Scaffold(modifier = Modifier
            .fillMaxSize(), containerColor = theme.primaryContainer) { innerPadding ->
            Box(Modifier.padding(innerPadding).fillMaxSize()) {
                val settingsDelegate = remember { mutableStateOf(settings) }
                var settingsState by settingsDelegate
                // A missing DIDONBOARD preference reads as false, so a fresh install starts with
                // onboarding shown.
                val isOnboardingDelegate = remember { mutableStateOf(!activity.prefs.getBoolean(SPK.DIDONBOARD, false)) }
                val isOnboarding by isOnboardingDelegate
                val lastUpdateDelegate = remember { mutableStateOf(activity.api.getLastUpdateTimestamp()) }
                val lastUpdate by lastUpdateDelegate
                // Each new composition starts as Offline, whatever the connection was before.
                val connectionDelegate = remember { mutableStateOf(Connection.Offline) }
                val connectionState by connectionDelegate
                // This is set again on every recomposition, so the activity can push an announced
                // version into this composition.
                activity.versionRecompose = { newVersion -> settingsState = settingsState.copy(updateToVersion = newVersion) }
                // Set once savedFields exists, since the state can't reference itself in its initializer
                var setSavedFieldsSetter: (SavedFields) -> Unit = {}
                // The remember block runs once, so the callback keeps the setter variable from the
                // first composition. Calls made before that variable is assigned below go to the
                // empty lambda and are dropped.
                val savedFieldsDelegate = remember {
                    mutableStateOf(
                        SavedFields.getByPrefs(
                            activity.prefs,
                            activity.api,
                            { setSavedFieldsSetter(it) }
                        )
                    )
                }
                var savedFields by savedFieldsDelegate
                setSavedFieldsSetter = { savedFields = it }
                val timetableData = remember {
                    // A missing HISTORY entry falls back to "{}", which parses to an empty JSON
                    // object and so gives an empty timetable list.
                    API.timetableByJson(Json.parseToJsonElement(activity.prefs.getString(SPK.HISTORY, "{}") ?: "{}").jsonObject).toMutableStateList()
                }
                // Tab -1 shows the onboarding overlay and 0 shows none of the overlays. The
                // starting value only matters on the first composition because it is remembered.
                val tabDelegate = remember { mutableIntStateOf(if(isOnboarding) -1 else 0) }
                var currentTab by tabDelegate

                // The ScrollToCurrentDay instance is remembered, so the same object is passed on
                // every recomposition.
                val scrollToCurrentDay =
                    timetable(
                        timetableData,
                        theme,
                        savedFields,
                        settingsState,
                        currentTab,
                        lastUpdate,
                        connectionState,
                        remember { ScrollToCurrentDay(tabDelegate, activity, settingsDelegate, timetableData, connectionDelegate, lastUpdateDelegate) }
                    )
                // With the key Unit, this starts once and is not restarted when currentTab or
                // scrollToCurrentDay change.
                LaunchedEffect(Unit) {
                    registerBackPress(activity, scrollToCurrentDay, tabDelegate)
                }
                // Started once the first composition is applied, so the loaded days can't be
                // overwritten by it; they are then scrolled to today.
                LaunchedEffect(Unit) {
                    // The load uses the original settings rather than settingsState. When the
                    // default person's id is -1 nothing is requested, and the list keeps the days
                    // read from history. On success the days are handed to DaysLoadedHandler
                    // before the scroll, which gets false.
                    if(settings.defaultPerson.id!=-1) activity.api.getTimeTable(settings.defaultPerson, settings)
                        .failed(DaysErrorHandler(activity))
                        .get { DaysLoadedHandler(timetableData, activity, connectionDelegate, lastUpdateDelegate)(it); scrollToCurrentDay(false) }
                }
                // Created once and shared by the onboarding, pinned and search overlays.
                val renderTimetable = remember { MainActivityRenderTimetable(
                    activity,
                    settingsDelegate,
                    timetableData,
                    scrollToCurrentDay,
                    connectionDelegate,
                    tabDelegate,
                    lastUpdateDelegate
                ) }
                AnimatedVisibility(
                    currentTab == -1,
                    enter = fadeIn(),
                    exit = fadeOut()
                ) {
                    OnboardingOverlayContent(this, theme, settingsDelegate, activity, renderTimetable, isOnboardingDelegate, tabDelegate)
                }

                AnimatedVisibility(
                    currentTab == 2,
                    enter = fadeIn(),
                    exit = fadeOut()
                ) {
                    // Fades in while the tab is 2.
                    SettingsOverlayContent(theme, settingsDelegate, activity).run { invoke() }
                }

                AnimatedVisibility(
                    currentTab == 1,
                    enter = fadeIn(),
                    exit = fadeOut()
                ) {
                    // Fades in while the tab is 1.
                    PinnedOverlayContent(theme, settingsDelegate, activity, renderTimetable).run { invoke() }
                }
                AnimatedVisibility(
                    visible = currentTab==3,
                    enter = fadeIn(),
                    exit = fadeOut(),
                ) {
                    // The search overlay is the only one that gets the saved fields, and it gets
                    // them as the delegate, not the value.
                    SearchOverlayContent(
                        theme = theme,
                        activity = activity,
                        renderTimetable = renderTimetable,
                        settingsDelegate = settingsDelegate,
                        fieldsDelegate = savedFieldsDelegate
                    ).run { invoke() }
                }
                // The bottom gap goes through sDp with the current settings, so it follows any
                // scaling those settings apply.
                Box(Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 30.sDp(settingsState))) {
                    FloatingNavBar(currentTab, settingsState, theme) { newTab ->
                        if (isOnboarding) {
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
