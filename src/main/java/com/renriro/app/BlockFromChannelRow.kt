/*
 * Draws the row content for a block-from-channel action: a 20 dp icon with no content description,
 * an 8 dp gap, then a fixed label, laid out by whichever Row invokes it.
 */
package com.renriro.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * As a RowScope lambda value, it can be held by
 * ComposableSingletonsMainActivity.blockFromChannelRow as this same object, through an unchecked
 * cast to Function3 with the receiver first.
 */
internal val BlockFromChannelRow: @Composable RowScope.() -> Unit = {
    // Block
    Icon(
        imageVector = Icons.Default.Block, contentDescription = null, modifier = Modifier.size(20.dp)
    )
    Spacer(modifier = Modifier.width(8.dp))
    Text(text = "Block from Channel")
}
