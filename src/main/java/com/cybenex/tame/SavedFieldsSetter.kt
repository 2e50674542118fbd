/*
 * A single shared callback for SavedFields; invoking it has no effect.
 */
package com.cybenex.tame

object SavedFieldsSetter : (SavedFields) -> Unit {
    override fun invoke(fields: SavedFields) {}
}
