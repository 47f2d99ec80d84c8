/*
 * Keeps only digits from new input, at most six: "9x87" becomes "987".
 */
package com.renriro.app.ui.screens

import androidx.compose.runtime.MutableState

internal class PinInputFilter(
    private val pinText: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        pinText.value = text.filter { it.isDigit() }.take(6)
    }
}
