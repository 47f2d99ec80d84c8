/*
 * Click handler that passes the captured room's id to onRoomSelected, the same as RoomClickAction.
 */
package com.renriro.app.ui.screens

import com.renriro.app.data.Room

internal class RoomClickActionNested(
    private val onRoomSelected: (String) -> Unit,
    private val room: Room,
) : () -> Unit {
    override fun invoke() = onRoomSelected(room.id)
}
