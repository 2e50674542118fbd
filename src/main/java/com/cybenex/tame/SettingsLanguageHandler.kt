package com.cybenex.tame

import androidx.compose.runtime.MutableState

class SettingsLanguageHandler(private val settings: MutableState<Settings>) : (String) -> Unit {
    override fun invoke(it: String) {
        // Copying keeps every other setting and replaces only the language.
        settings.value = settings.value.copy(language = it)
    }
}
