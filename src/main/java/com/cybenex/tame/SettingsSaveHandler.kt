/*
 * Sets the shared `Settings` state and saves the same value to the activity's preferences on each
 * call.
 */
package com.cybenex.tame

import androidx.compose.runtime.MutableState

class SettingsSaveHandler(private val activity: MainActivity, private val settings: MutableState<Settings>) : (Settings) -> Unit {
    override fun invoke(it: Settings){
        settings.value = it
        Settings.save(it, activity.prefs)
    }
}
