/*
 * Adds one rounded card per room to a lazy list, with a cyan background when the room's id equals
 * currentRoomId. The card's inside is left to RoomCardContent, which gets the selection callback
 * and the highlight flag.
 */
package com.renriro.app.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.ui.unit.dp
import com.renriro.app.data.Room
import com.renriro.app.ui.theme.cyan900
import com.renriro.app.ui.theme.surface1

internal class RoomListContent(
    private val rooms: List<Room>,
    private val currentRoomId: String,
    private val onRoomSelected: (String) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Room ids are the item keys, so item state follows a room when the list reorders. Lazy
        // list keys must be unique, so two rooms with the same id break the list.
        scope.items(
            count = rooms.size,
            key = { index -> rooms[index].id },
            contentType = { _ -> null },
        ) { index ->
            val room: Room = rooms[index]
            val isCurrent = room.id == currentRoomId
            Card(
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = if (isCurrent) cyan900 else surface1),
            ) {
                RoomCardContent(onRoomSelected, room, isCurrent)
            }
        }
    }
}
