/*
 * A result callback taking an optional TameResponse, built with the day list, scroll callback,
 * activity and connection state holders.
 */
package com.cybenex.tame

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

class RenderTimetableResult(
    private val days: SnapshotStateList<Day>,
    private val scrollToCurrentDay: (animated: Boolean) -> Unit,
    private val activity: MainActivity,
    private val connection: MutableState<Connection>,
    private val tab: MutableIntState,
    private val connectionString: MutableState<String>,
) : (TameResponse?) -> Unit {
    /**
     * Invoking it leaves all held state unchanged, even for a null response.
     */
    override fun invoke(response: TameResponse?) {}
}
