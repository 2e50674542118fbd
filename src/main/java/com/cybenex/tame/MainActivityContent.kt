/*
 * Remembers one MainScaffoldContent for the composition and calls it with the current Material
 * color scheme.
 */
package com.cybenex.tame

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
fun MainActivityContent(activity: MainActivity, settings: Settings) =
    remember { MainScaffoldContent(activity, settings) }(MaterialTheme.colorScheme)
