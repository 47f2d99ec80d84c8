/*
 * Draws one lobby list row from its index: looks up the room, wraps it in a card with 16 dp
 * rounded corners and the surface1 colour, and hands the card body to RoomCardContent with the
 * unread counts and join callback.
 */
package com.renriro.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.renriro.app.data.Room
import com.renriro.app.ui.theme.surface1

class LobbyChannelListItemContent(
    private val items: List<Room>,
    private val unreadCounts: Map<String, Int>,
    private val onJoinRoom: (Room) -> Unit,
) {
    @Suppress("unused")
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, since List access throws when it is out of range.
        val room = items[index]
        Card(
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = surface1)
        ) {
            RoomCardContent(unreadCounts, room, onJoinRoom)
        }
    }
}
