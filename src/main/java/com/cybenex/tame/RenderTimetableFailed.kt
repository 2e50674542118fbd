/*
 * A failure callback for an optional exception; invoking it does nothing.
 */
package com.cybenex.tame

class RenderTimetableFailed(
    private val activity: MainActivity,
): (Exception?) -> Unit {
    override fun invoke(e: Exception?) {}

}
