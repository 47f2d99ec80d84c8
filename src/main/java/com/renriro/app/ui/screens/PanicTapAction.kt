/*
 * Counts rapid taps in the shared last-tap and tap-count states and raises the panic-confirmation
 * flag once a quick streak is long enough.
 */
package com.renriro.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

internal class PanicTapAction(
    private val lastPanicTap: MutableLongState,
    private val panicTapCount: MutableIntState,
    private val showPanicConfirm: MutableState<Boolean>,
) : () -> Unit {
    // Five taps, each within 500 ms of the previous one, open the panic confirmation.
    override fun invoke() {
        val now = System.currentTimeMillis()
        if (now - lastPanicTap.longValue < 500) {
            panicTapCount.intValue++
            if (panicTapCount.intValue >= 5) {
                showPanicConfirm.value = true
                // The count goes back to zero, so the next quick tap counts as one and four more
                // are needed to reopen.
                panicTapCount.intValue = 0
            }
        } else {
            panicTapCount.intValue = 1
        }
        // This runs on every tap, so each gap is measured from the previous tap.
        lastPanicTap.longValue = now
    }
}
