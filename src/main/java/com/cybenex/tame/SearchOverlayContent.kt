/*
 * Renders the search overlay inside an animated visibility scope, passing it the current settings,
 * theme, saved fields and the activity's api. It also passes a callback that renders a timetable
 * for a Searchable.
 */
package com.cybenex.tame

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class SearchOverlayContent(
    private val theme: ColorScheme,
    private val activity: MainActivity,
    private val renderTimetable: (Searchable) -> Promise<TameResponse?>,
    private val settingsDelegate: MutableState<Settings>,
    private val fieldsDelegate: MutableState<SavedFields>
) {
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        // Both delegate values are read during composition, so changes recompose the overlay. The
        // remembered wrapper lambda is rebuilt only when renderTimetable changes.
        SearchOverlay(settingsDelegate.value, theme, fieldsDelegate.value, activity.api, remember(renderTimetable) {
            { it: Searchable -> renderTimetable(it) }
        })
    }

}
