/*
 * Forwards each SavedFields value to whatever function the shared reference holds at the moment of
 * the call.
 */
package com.cybenex.tame

import kotlin.jvm.internal.Ref

class SavedFieldsForwarder(
    private val savedFieldsSetter: Ref.ObjectRef<(SavedFields) -> Unit>,
): (SavedFields) -> Unit {
    override fun invoke(it: SavedFields) {
        savedFieldsSetter.element.invoke(it)
    }
}
