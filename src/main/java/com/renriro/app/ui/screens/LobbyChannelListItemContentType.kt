/*
 * Turns a per-room content-type function into an index-based one by reading the room from items.
 */
package com.renriro.app.ui.screens

import com.renriro.app.data.Room

class LobbyChannelListItemContentType(
    private val contentType: (Room) -> Any?,
    private val items: List<Room>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
