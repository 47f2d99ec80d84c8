/*
 * Supplies the icon-and-label content of the promote-to-admin row: a 20 dp Star icon, an 8 dp gap,
 * then the text.
 */
package com.renriro.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Runs inside the caller's RowScope, so the three children sit side by side in whichever row
 * receives this lambda.
 */
internal val PromoteToAdminRow: @Composable RowScope.() -> Unit = {
    // Star
    Icon(
        imageVector = Icons.Default.Star, contentDescription = null, modifier = Modifier.size(20.dp)
    )
    Spacer(modifier = Modifier.width(8.dp))
    Text(text = "Promote to Admin")
}
