package com.renriro.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Title of the dialog that shows admin results and notices.
 */
internal val AdminTitle: @Composable () -> Unit = {
    Text(text = "Admin")
}
