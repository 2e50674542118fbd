package com.cybenex.tame

/**
 * Failure callback attached with failed() when a timetable is loaded for a Searchable.
 */
class RenderTimetableFailed(
    private val activity: MainActivity,
): (java.lang.Exception?) -> Unit {
    override fun invoke(p0: java.lang.Exception?) {}

}
