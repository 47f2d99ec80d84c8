package com.renriro.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Title of the dialog in which a channel owner grants or denies a PIN request.
 */
internal val PinRequestTitle: @Composable () -> Unit = {
    Text(text = "PIN Request")
}
