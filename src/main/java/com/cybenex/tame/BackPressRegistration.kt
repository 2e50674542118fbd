/*
 * Installs the activity's back handler: on any tab but 0 a press returns to tab 0 and animates to
 * the current day, while on tab 0 a second press within 2000 ms closes the task and an earlier one
 * shows a toast.
 */
package com.cybenex.tame

import android.widget.Toast
import androidx.compose.runtime.MutableIntState

// BackPress Side Effect
fun registerBackPress(
    activity: MainActivity,
    scrollToCurrentDay: (animated: Boolean) -> Unit,
    tab: MutableIntState
){
    // Captured by the lambda, so it persists across presses; starting at 0 makes the first press
    // on tab 0 show the toast.
    var lastTimeBackPress = 0L
    activity.backPressed = {
        if(tab.intValue != 0) {
            tab.intValue = 0
            scrollToCurrentDay(true)
        } else if (System.currentTimeMillis()-lastTimeBackPress < 2000){
            activity.finishAndRemoveTask()
        } else {
            Toast.makeText(activity.applicationContext, "Klicke erneut um die App zu beenden", Toast.LENGTH_SHORT).show()
            lastTimeBackPress = System.currentTimeMillis()
        }
    }
    // Runs once at registration, unanimated.
    scrollToCurrentDay(false)
}
