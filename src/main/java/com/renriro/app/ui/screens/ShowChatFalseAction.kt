/*
 * Closes the chat by setting the shared showChat state to false.
 */
package com.renriro.app.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowChatFalseAction(val showChat: MutableState<Boolean>) : () -> Unit {

  override operator fun invoke() {
    showChat.value = false
  }
}
