/*
 * Groups a search string, a short label and a Compose colour.
 */
package com.cybenex.tame

import androidx.compose.ui.graphics.Color

class LessonConfig(
  val search: String,
  val short: String,
  val color: Color,
  @Suppress("UNUSED_PARAMETER") unused: Any?,
) {}
