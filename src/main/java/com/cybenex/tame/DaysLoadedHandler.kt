/*
 * Applies a loaded response to shared Compose state: the day list is cleared and refilled with the
 * response's timetable, the last-update text is refreshed, and the connection is marked Online. A
 * null response only marks it Offline and leaves the days and text as they were.
 */
package com.cybenex.tame

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

class DaysLoadedHandler(
    private val list: SnapshotStateList<Day>,
    private val activity: MainActivity,
    private val connectionDelegate: MutableState<Connection>,
    private val connectionStringDelegate: MutableState<String>
) : (TameResponse?) -> Unit {
    override fun invoke(response: TameResponse?) {
        if(response == null) {
            connectionDelegate.value = Connection.Offline
            return
        }
        list.clear()
        list.addAll(response.timeTable)
        connectionStringDelegate.value = activity.api.getLastUpdateTimestamp(System.currentTimeMillis())
        connectionDelegate.value = Connection.Online
    }
}
