/*
 * Opens the chat by setting the shared showChat state to true.
 */
package com.renriro.app.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowChatTrueAction(val showChat: MutableState<Boolean>) : () -> Unit {

  override operator fun invoke() {
    showChat.value = true
  }
}
