package com.renriro.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Label of the button that dismisses a received invite.
 */
internal val DismissButtonLabel: @Composable () -> Unit = {
    Text(text = "Dismiss")
}
