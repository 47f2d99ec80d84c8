package com.renriro.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Label of the button that closes a notice.
 */
internal val OkButtonLabel: @Composable () -> Unit = {
    Text(text = "OK")
}
