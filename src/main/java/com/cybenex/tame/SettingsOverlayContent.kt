package com.cybenex.tame

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class SettingsOverlayContent(
    private val theme: ColorScheme,
    private val settingsDelegate: MutableState<Settings>,
    private val activity: MainActivity,
) {
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        // Reading settingsDelegate.value here makes the overlay recompose whenever the shared
        // settings state changes.
        Overlay(title = "Einstellungen", theme, settingsDelegate.value) {
            // The edited settings go back into the shared state, not a local copy, and are saved.
            SettingOverlay(settingsDelegate.value, theme, activity.api, SettingsSaveHandler(activity, settingsDelegate))
        }
    }

}
