package com.renriro.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Title of the dialog in which a channel owner grants or denies a PIN request.
 */
internal val MainActivityLambda10: @Composable () -> Unit = {
    Text(text = "PIN Request")
}
