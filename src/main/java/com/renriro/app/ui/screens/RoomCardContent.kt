/*
 * Two overloads of RoomCardContent draw a room as a full-width row: the lobby one shows the name,
 * member count, a lock for PIN rooms, an unread badge and a Join button, and the channel-list one
 * is a clickable row that marks the current room. Both draw the icon through the private RoomIcon,
 * a 42 dp circle that turns cyan when highlighted. Neither keeps any state; taps go out only
 * through the callbacks.
 */
package com.renriro.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renriro.app.data.Room
import com.renriro.app.ui.theme.cyan400
import com.renriro.app.ui.theme.onSurfaceDim
import com.renriro.app.ui.theme.red500
import com.renriro.app.ui.theme.surface0
import com.renriro.app.ui.theme.surface2
import com.renriro.app.ui.theme.yellow400

/** Lobby card: the room's icon, name and member count, its unread badge and a Join button. */
@Composable
fun RoomCardContent(unreadCounts: Map<String, Int>, room: Room, onJoinRoom: (Room) -> Unit) {
    // A room missing from the map counts as 0 unread, so it gets no badge; for a map of {"a" to 3}
    // and room id "b" the value is 0.
    val unread = unreadCounts[room.id] ?: 0
    Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        RoomIcon(room, highlighted = false)
        Spacer(Modifier.width(12.dp))
        // Weight 1f gives the name column all the width left after the icon, the optional lock and
        // badge, and the button, which pushes those to the row's end.
        Column(Modifier.weight(1f)) {
            Text(room.name, fontWeight = FontWeight.Medium, fontSize = 16.sp)
            Text("${room.memberCount} members", color = onSurfaceDim, fontSize = 12.sp)
        }
        if (room.hasPin) Icon(Icons.Default.Lock, "PIN protected", tint = yellow400, modifier = Modifier.size(18.dp))
        // The badge shows only for positive counts: 3 shows "3", while 0 or a negative count shows
        // nothing.
        if (unread > 0) Badge(containerColor = red500) { Text("$unread") }
        Spacer(Modifier.width(8.dp))
        // Join hands the caller the whole Room, while the channel-list overload's callback takes a
        // String.
        Button(
            onClick = { onJoinRoom(room) },
            colors = ButtonDefaults.buttonColors(containerColor = cyan400, contentColor = surface0)
        ) { Text("Join") }
    }
}

/** Channel list row: the room's icon and name, a check mark on the current one; a tap selects it. */
@Composable
fun RoomCardContent(onRoomSelected: (String) -> Unit, room: Room, isCurrent: Boolean) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = RoomClickAction(onRoomSelected, room)).padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Lobby cards always pass false here; in this list the icon follows isCurrent.
        RoomIcon(room, highlighted = isCurrent)
        Spacer(Modifier.width(12.dp))
        // The weight on the name keeps the check mark pinned to the row's end.
        Text(room.name, Modifier.weight(1f), fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Medium)
        if (isCurrent) Icon(Icons.Default.CheckCircle, "Current", tint = cyan400, modifier = Modifier.size(20.dp))
    }
}

@Composable
private fun RoomIcon(room: Room, highlighted: Boolean) {
    // The clip comes before the background so the fill takes the circle shape; highlighted rooms
    // get cyan at 20% alpha instead of surface2.
    Box(
        Modifier.size(42.dp).clip(CircleShape).background(if (highlighted) cyan400.copy(alpha = 0.2f) else surface2),
        contentAlignment = Alignment.Center
    ) {
        Icon(roomIcon(room.icon), room.name, Modifier.size(22.dp), tint = if (highlighted) cyan400 else onSurfaceDim)
    }
}
