/*
 * Text-change handler that keeps only digits, cut to the first six: "12a3-4567" becomes "123456".
 */
package com.renriro.app.ui.screens

import androidx.compose.runtime.MutableState

internal class CreateRoomDialogPinFilter(
    private val pinState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        pinState.value = text.filter { it.isDigit() }.take(6)
    }
}
