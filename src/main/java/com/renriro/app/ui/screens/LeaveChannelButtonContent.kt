/*
 * Fills a row with a leave-channel label: a 20 dp meeting-room icon, an 8 dp gap, then bold Leave
 * Channel text.
 */
package com.renriro.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MeetingRoom
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.LeaveChannelButtonContent() {
    Icon(
        imageVector = Icons.Default.MeetingRoom,
        contentDescription = null,
        modifier = Modifier.size(20.dp),
    )
    // The icon has no description, so screen readers announce only the text.
    Spacer(Modifier.width(8.dp))
    Text("Leave Channel", fontWeight = FontWeight.Bold)
}
