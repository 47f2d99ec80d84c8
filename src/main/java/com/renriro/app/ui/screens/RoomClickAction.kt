/*
 * Click handler that reports only the bound room's id to the selection callback.
 */
package com.renriro.app.ui.screens

import com.renriro.app.data.Room

internal class RoomClickAction(
    private val onRoomSelected: (String) -> Unit,
    private val room: Room,
) : () -> Unit {
    override fun invoke() = onRoomSelected(room.id)
}
