package com.cybenex.tame

import androidx.compose.ui.graphics.Color

/**
 * The constructor is private, so instances can only be built inside this class.
 */
class LessonConfig private constructor(
  val search: String,
  val short: String,
  val color: Color,
) {}
