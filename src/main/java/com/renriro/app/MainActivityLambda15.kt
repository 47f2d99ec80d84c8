package com.renriro.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Label of the button that dismisses a received invite.
 */
internal val MainActivityLambda15: @Composable () -> Unit = {
    Text(text = "Dismiss")
}
