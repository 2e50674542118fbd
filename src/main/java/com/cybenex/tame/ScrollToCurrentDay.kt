/*
 * Switches the UI to tab index 0 and starts a timetable refresh wrapped in a Promise. It passes
 * along the settings, day list and connection state that the refresh updates.
 */
package com.cybenex.tame

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

class ScrollToCurrentDay(
    private val tab: MutableIntState,
    private val activity: MainActivity,
    private val settings: MutableState<Settings>,
    private val days: SnapshotStateList<Day>,
    private val connection: MutableState<Connection>,
    private val connectionString: MutableState<String>
) : () -> Promise<TameResponse?> {
    override fun invoke(): Promise<TameResponse?> {
        // The tab switch happens before the refresh and whatever its outcome.
        tab.intValue = 0
        return Promise(
            ScrollToCurrentDayRefresh(activity, settings, days, connection, connectionString)
        )
    }
}
