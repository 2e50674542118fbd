/*
 * Renders the "Angepinnt" overlay inside an animated visibility scope, passing PinnedComposable
 * the current settings, theme, the activity's api and a timetable-rendering callback. Settings are
 * read during composition, so a change to them recomposes the overlay.
 */
package com.cybenex.tame

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class PinnedOverlayContent(
    private val theme: ColorScheme,
    private val settingsDelegate: MutableState<Settings>,
    private val activity: MainActivity,
    private val renderTimetable: (Searchable) -> Promise<TameResponse?>,
) {
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        Overlay(title = "Angepinnt", theme, settingsDelegate.value) {
            // Keying remember on renderTimetable keeps one wrapper lambda across recompositions
            // and builds a new one only when renderTimetable changes.
            PinnedComposable(settingsDelegate.value, theme, activity.api, remember(renderTimetable) {
                { it: Searchable -> renderTimetable(it) }
            })
        }
    }

}
