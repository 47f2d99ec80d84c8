/*
 * Writes each gain passed to it into the shared Compose float state.
 */
package com.renriro.app.ui.screens

import androidx.compose.runtime.MutableFloatState

internal class MicGainChangeListener(
    private val micGain: MutableFloatState,
) : (Float) -> Unit {
    override fun invoke(gain: Float) {
        micGain.floatValue = gain
    }
}
