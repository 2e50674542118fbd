/*
 * Reports any failure as a "Keine Verbindung" toast, whatever exception arrives.
 */
package com.cybenex.tame

class DaysErrorHandler(
    private val activity: MainActivity
) : (Exception?) -> Unit {
    override fun invoke(e: Exception?) {
        activity.api.toastFromAsync("Keine Verbindung")
    }
}
