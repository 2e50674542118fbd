package com.cybenex.tame.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Dark scheme: the screens draw white (onPrimary) text on every container and on the dark status
 * bar; onSecondary is the muted text, onError the offline text, error the overlay cards.
 */
private val TameColorScheme = darkColorScheme(
    primaryContainer = Color(0xFF121218),
    secondaryContainer = Color(0xFF2A2A38),
    tertiaryContainer = Color(0xFF4B4B70),
    onPrimary = Color.White,
    onSecondary = Color(0xFFB4B4C8),
    error = Color(0xFF1E1E2A),
    onError = Color(0xFFFF8A80),
)

@Composable
fun TameTheme(content: @Composable () -> Unit) = MaterialTheme(colorScheme = TameColorScheme, content = content)
