package com.renriro.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Title of the notice shown when you are kicked, banned or removed from a channel.
 */
internal val RemovedTitle: @Composable () -> Unit = {
    Text(text = "Removed")
}
