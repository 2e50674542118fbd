/*
 * Applies a timetable response to shared Compose state. On success it selects the first tab,
 * replaces the day list, calls scrollToCurrentDay with true, refreshes the last-update text and
 * marks the connection Online.
 */
package com.cybenex.tame

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

class RenderTimetableLoadedHandler(
    private val days: SnapshotStateList<Day>,
    private val scrollToCurrentDay: (Boolean) -> Unit,
    private val activity: MainActivity,
    private val connectionDelegate: MutableState<Connection>,
    private val tabDelegate: MutableIntState,
    private val connectionStringDelegate: MutableState<String>
): (TameResponse?) -> Unit {
    override fun invoke(response: TameResponse?) {
        // A null response leaves the tab, days and last-update text unchanged; only the connection
        // state becomes Offline.
        if(response == null) {
            connectionDelegate.value = Connection.Offline
            return
        }
        tabDelegate.value = 0 // Switch to the first tab
        days.clear()
        days.addAll(response.timeTable)
        scrollToCurrentDay.invoke(true)
        connectionStringDelegate.value = activity.api.getLastUpdateTimestamp(System.currentTimeMillis())
        connectionDelegate.value = Connection.Online
    }

}
