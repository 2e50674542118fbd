/*
 * Overwrites the wrapped `SavedFields` state with each value passed in.
 */
package com.cybenex.tame

import androidx.compose.runtime.MutableState

class SavedFieldsHandler(private val fields: MutableState<SavedFields>) : (SavedFields) -> Unit {
    override fun invoke(it: SavedFields) {
        fields.value = it
    }
}
