package com.renriro.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Title of the dialog for a received channel invite.
 */
internal val ChannelInviteTitle: @Composable () -> Unit = {
    Text(text = "Channel Invite")
}
