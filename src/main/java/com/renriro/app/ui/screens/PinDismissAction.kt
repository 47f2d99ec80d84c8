/*
 * On dismiss, runs the dismiss callback and then empties the PIN text, so typed digits are not
 * kept.
 */
package com.renriro.app.ui.screens

import androidx.compose.runtime.MutableState

internal class PinDismissAction(
    private val onDismissPin: () -> Unit,
    private val pinText: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        onDismissPin()
        pinText.value = ""
    }
}
