/*
 * On a failed request, shows a no-connection toast through the api, then calls the supplied
 * onFailed callback.
 */
package com.cybenex.tame

class ScrollToCurrentDayFailure(
    private val activity: MainActivity,
    private val onFailed: () -> Unit
): (Exception?) -> Unit {
    override fun invoke(e: Exception?) {
        activity.api.toastFromAsync("Keine Verbindung")
        onFailed()
    }

}
