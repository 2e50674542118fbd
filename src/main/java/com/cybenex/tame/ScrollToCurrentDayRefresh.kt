/*
 * Re-fetches whichever timetable the api is currently displaying. On success it swaps in the new
 * days, marks the connection Online and records a last-update string; failures go through
 * ScrollToCurrentDayFailure, and a null result marks it Offline.
 */
package com.cybenex.tame

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

class ScrollToCurrentDayRefresh(
    private val activity: MainActivity,
    private val settings: MutableState<Settings>,
    private val days: SnapshotStateList<Day>,
    private val connection: MutableState<Connection>,
    private val connectionString: MutableState<String>,
): suspend (() -> Unit) -> TameResponse? {
    override suspend fun invoke(onFailed: () -> Unit): TameResponse? {
        println("Triggered refresh")
        // With nothing displayed it returns null early, leaving the days and connection state
        // untouched.
        if (activity.api.currentlyDisplayingTimetable == null) return null
        println("Timetable to refresh is available")
        val promise = activity.api.getTimeTable(
            activity.api.currentlyDisplayingTimetable!!,
            settings.value,
        ).failed(
            ScrollToCurrentDayFailure(activity, onFailed)
        )
        val response = promise.get() ?: run {
            connection.value = Connection.Offline
            return null
        }
        // Clearing before addAll replaces the list rather than appending, so it matches this
        // response exactly.
        days.clear()
        days.addAll(response.timeTable)
        connection.value = Connection.Online
        connectionString.value = activity.api.getLastUpdateTimestamp(System.currentTimeMillis())
        return response
    }
}
