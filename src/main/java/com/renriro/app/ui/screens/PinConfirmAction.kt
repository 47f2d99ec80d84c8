/*
 * On confirm, passes pinRequiredForRoom and the current PIN text to the callback, then empties the
 * field, so the callback gets the value before it is cleared.
 */
package com.renriro.app.ui.screens

import androidx.compose.runtime.MutableState

internal class PinConfirmAction(
    private val onRoomSelectedWithPin: (String, String) -> Unit,
    private val pinRequiredForRoom: String,
    private val pinText: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        onRoomSelectedWithPin(pinRequiredForRoom, pinText.value)
        pinText.value = ""
    }
}
