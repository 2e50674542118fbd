/*
 * Turns a Searchable into a timetable request to the activity's api. It chains an error handler,
 * then a loaded handler that receives the day list, scroll callback and connection state holders.
 */
package com.cybenex.tame

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

class MainActivityRenderTimetable(
    private val activity: MainActivity,
    private val settings: MutableState<Settings>,
    private val days: SnapshotStateList<Day>,
    private val scrollToCurrentDay: (animated: Boolean) -> Unit,
    private val connection: MutableState<Connection>,
    private val tab: MutableIntState,
    private val connectionString: MutableState<String>,
): (Searchable) -> Promise<TameResponse?> {
    override fun invoke(searchable: Searchable): Promise<TameResponse?> {
        // settings.value is read on each call, so every request uses the latest settings.
        return activity.api.getTimeTable(
            searchable,
            settings.value,
        ).failed(
            RenderTimetableErrorHandler(activity)
        ).get(
            RenderTimetableLoadedHandler(days, scrollToCurrentDay, activity, connection, tab, connectionString)
        )
    }

}
