/*
 * Shows a "Willkommen" overlay hosting the onboarding flow, backed by the activity's preferences
 * and API. Settings edits update the shared state and are saved at once. Finishing hides the
 * overlay, resets to tab 0 and stores the `SPK.DIDONBOARD` flag.
 */
package com.cybenex.tame

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun OnboardingOverlayContent(
    scope: AnimatedVisibilityScope,
    theme: ColorScheme,
    settings: MutableState<Settings>,
    activity: MainActivity,
    renderTimetable: (Searchable)-> Promise<TameResponse?>,
    isOnboarding: MutableState<Boolean>,
    tab: MutableIntState
) = Overlay("Willkommen", theme, settings.value){
    with(scope) {
        val prefs = activity.prefs
        // The wrapper lambda is remembered per `renderTimetable`, so it keeps its identity across
        // recompositions.
        OnboardOverlay(
            settings.value,
            prefs,
            theme,
            activity.api,
            remember(renderTimetable) {
                { it ->
                    renderTimetable(it)
                }
            },
            { newSettings: Settings ->
                settings.value = newSettings
                Settings.save(newSettings, activity.prefs)
            },
            {
                println("Triggered 1 2")
                isOnboarding.value = false
                tab.intValue = 0
                // `apply` writes the flag asynchronously.
                activity.prefs.edit().putBoolean(SPK.DIDONBOARD,true).apply()
            }
        )
    }
}
