/*
 * Snaps a fling to the nearest item boundary: it pulls the current offset and item width from the
 * tunnel's sender, projects where decay would stop, rounds that to a multiple of the width and
 * springs there.
 */
package com.cybenex.tame

import androidx.compose.animation.core.AnimationState
import androidx.compose.animation.core.DecayAnimationSpec
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateTo
import androidx.compose.animation.core.calculateTargetValue
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.gestures.ScrollScope
import androidx.compose.ui.MotionDurationScale
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlin.math.round
import kotlinx.coroutines.withContext

class CustomFlingBehaviour(
  private var flingDecay: DecayAnimationSpec<Float>,
  private val getScrollDistanceTunnel: Tunnel<FlingData>,
  private val motionDurationScale: MotionDurationScale = object : MotionDurationScale{
    /**
     * Motion runs at half its normal duration, so the snap spring finishes faster.
     */
    override val scaleFactor: Float
      get() = 0.5F
  }
):FlingBehavior {
  override suspend fun ScrollScope.performFling(initialVelocity: Float): Float {
    // With no sender or no data, the whole velocity is returned unconsumed.
    val send = getScrollDistanceTunnel.sender ?: return initialVelocity
    val data = send() ?: return initialVelocity
    return withContext(motionDurationScale) {
      // Speeds of 1 or less skip snapping and are returned unconsumed.
      if (abs(initialVelocity) > 1f) {
        var lastValue = data.initialOffset
        val animationState = AnimationState(
          initialValue = data.initialOffset,
          initialVelocity = initialVelocity,
        )
        try {
          val targetOffset = flingDecay.calculateTargetValue(data.initialOffset, initialVelocity)
          // Example: offset 0, decay target 260, width 100 gives index 3, so the spring aims at
          // 300.
          val targetIndex = round(targetOffset/data.itemWidthPx)
          val targetOffsetAligned = targetIndex*data.itemWidthPx
          println("We want to be at $targetOffsetAligned (which is close to $targetOffset), but we are currently at $lastValue, btw, each item has a width of ${data.itemWidthPx}px")

          // Animate scroll to the destination
          animationState.animateTo(
            targetOffsetAligned,
            spring(
              dampingRatio = Spring.DampingRatioNoBouncy,
              stiffness = 400F
            ),
          ) {
            // scrollBy takes the change since the last frame, so lastValue must follow each value.
            scrollBy(value - lastValue)
            lastValue = value
          }

          // The snap used up the whole fling
          0f
        } catch (exception: CancellationException) {
          // If cancelled, the remaining velocity is reported as unconsumed.
          animationState.velocity
        }
      } else {
        initialVelocity
      }
    }
  }
}
