/*
 * Carries the current scroll offset and item width in pixels for snapping.
 */
package com.cybenex.tame

class FlingData(
  val initialOffset: Float,
  val itemWidthPx: Float,
)
