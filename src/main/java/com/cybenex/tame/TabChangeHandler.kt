/*
 * Writes a requested tab index into the shared tab state, but ignores every request while
 * onboarding is active.
 */
package com.cybenex.tame

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

class TabChangeHandler(
    private val isOnboardingDelegate: MutableState<Boolean>,
    private val tabDelegate: MutableIntState
): (Int) -> Unit {
    override fun invoke(tab: Int) {
        if(isOnboardingDelegate.value) return
        tabDelegate.value = tab
    }
}
