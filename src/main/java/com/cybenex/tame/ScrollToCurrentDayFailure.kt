package com.cybenex.tame

/**
 * Shows a no-connection toast, then calls onFailed so the caller can react.
 */
class ScrollToCurrentDayFailure(
    private val activity: MainActivity,
    private val onFailed: () -> Unit
): (java.lang.Exception?) -> Unit {
    override fun invoke(p0: java.lang.Exception?) {
        activity.api.toastFromAsync("Keine Verbindung")
        onFailed()
    }

}
