/*
 * Draws four controls into a top bar row: a background-audio toggle, an overflow menu, a users
 * button and a settings button. Plain flags and callbacks arrive fixed through the constructor.
 * The MutableState fields are shared with the caller, so closing the menu, raising the delete
 * confirmation or opening the users panel here recomposes whatever else reads those states.
 */
package com.renriro.app.ui.screens

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.HeadsetOff
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import com.renriro.app.ui.theme.cyan400
import com.renriro.app.ui.theme.red500

// Action row of the main screen's top app bar.
internal class TopAppBarContent(private val onBackgroundAudioToggle: (Boolean) -> Unit,
                            private val backgroundAudio: Boolean,
                            private val onSettings: () -> Unit,
                            private val showActionMenu: MutableState<Boolean>,
                            private val onCreateChannel: () -> Unit,
                            private val onShare: () -> Unit,
                            private val isChannelOwner: Boolean,
                            private val isInLobby: Boolean,
                            private val showDeleteConfirm: MutableState<Boolean>,
                            private val hasPanicUnseen: MutableState<Boolean>,
                            private val showUsersPanel: MutableState<Boolean>) {

  /**
   * Must run inside a composition. Reading showActionMenu and hasPanicUnseen here makes this
   * content redraw whenever another holder changes them.
   */
  @Composable
  operator fun invoke(rowScope: RowScope) {
    // Passes the negated flag to the caller and stores nothing. The icon only changes once the
    // caller rebuilds this class with the new backgroundAudio.
    IconButton(onClick = {
      onBackgroundAudioToggle(!backgroundAudio)
    }) {
      Icon(imageVector = if (backgroundAudio) Icons.Default.Headphones else Icons.Default.HeadsetOff,
        contentDescription = "Background audio")
    }
    // Putting the menu button and the DropdownMenu in one Box makes that button the menu's anchor.
    Box(contentAlignment = Alignment.TopStart) {
      IconButton(onClick = {
        showActionMenu.value = true
      }) {
        Icon(imageVector = Icons.Default.MoreVert, contentDescription = "Menu")
      }
      DropdownMenu(expanded = showActionMenu.value,
        onDismissRequest = {
          showActionMenu.value = false
        }) {
        // Each item hides the menu before running its action, so the menu is already gone if that
        // action opens a dialog or screen.
        DropdownMenuItem(text = { Text("Create channel") },
          onClick = {
            showActionMenu.value = false
            onCreateChannel()
          },
          leadingIcon = { Icon(imageVector = Icons.Default.Add, contentDescription = null) })
        DropdownMenuItem(text = { Text("Share") },
          onClick = {
            showActionMenu.value = false
            onShare()
          },
          leadingIcon = { Icon(imageVector = Icons.Default.Share, contentDescription = null) })
        // Shown only to a channel owner outside the lobby; an owner in the lobby sees just Create
        // and Share. It only sets showDeleteConfirm and leaves the confirmation to whoever reads
        // it.
        if (isChannelOwner && !isInLobby) {
          DropdownMenuItem(text = { Text("Delete channel") },
            onClick = {
              showActionMenu.value = false
              showDeleteConfirm.value = true
            },
            leadingIcon = { Icon(imageVector = Icons.Default.Delete, contentDescription = null) })
        }
      }
    }
    // Clearing the unseen flag on the same click that opens the panel stops the flashing at the
    // next recomposition.
    IconButton(onClick = {
      hasPanicUnseen.value = false
      showUsersPanel.value = true
    }) {
      // The infinite transition exists only while this branch is composed, so it is dropped once
      // the panic is marked seen.
      if (hasPanicUnseen.value) {
        // Unseen panic: flash the users icon red
        val flashAlpha by rememberInfiniteTransition("panicFlash").animateFloat(
          initialValue = 0.3f, targetValue = 1f,
          animationSpec = infiniteRepeatable(
            animation = tween(400),
            repeatMode = RepeatMode.Reverse
          ),
          label = "panicFlashAlpha"
        )
        // Alpha runs 0.3 to 1 in 400 ms and, with Reverse, back again, giving an 800 ms pulse.
        Icon(imageVector = Icons.Default.Group, contentDescription = "Users", tint = red500.copy(alpha = flashAlpha))
      }
      else {
        Icon(imageVector = Icons.Default.Group, contentDescription = "Users", tint = cyan400)
      }
    }
    IconButton(onClick = onSettings) {
      Icon(imageVector = Icons.Default.Settings, contentDescription = "Settings")
    }
  }
}
