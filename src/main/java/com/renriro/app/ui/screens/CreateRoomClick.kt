/*
 * Turns a click into one creation callback built from the form's current name, icon and PIN state.
 */
package com.renriro.app.ui.screens

import androidx.compose.runtime.MutableState

internal class CreateRoomClick(
    private val onCreate: (String, String, String?) -> Unit,
    private val name: MutableState<String>,
    private val selectedIcon: MutableState<String>,
    private val hasPin: MutableState<Boolean>,
    private val pin: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // A typed PIN becomes null whenever hasPin is false.
        onCreate(
            name.value,
            selectedIcon.value,
            if (hasPin.value) pin.value else null,
        )
    }
}
