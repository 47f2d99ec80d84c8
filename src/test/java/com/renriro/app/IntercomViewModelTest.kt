/*
 * Drives IntercomViewModel against a MockWebServer whose server-side WebSocket plays the relay:
 * the test writes JSON text and raw binary frames into that socket and reads the view model's
 * state flows back. Setup connects, waits for the app's register message, then sends a welcome
 * listing two rooms and a joined for main_lobby with two members, so every test starts inside
 * main_lobby with alice and bob. Listener callbacks run on OkHttp threads and hand sockets and
 * frames to the test through blocking queues. waitFor also drains the Robolectric main looper so
 * that updates posted there take effect.
 */
package com.renriro.app

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.renriro.app.data.AppPreferences
import com.renriro.app.network.WebSocketClient
import com.renriro.app.viewmodel.IntercomViewModel
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.ByteString.Companion.toByteString
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The view model's handling of what the server sends, fed through a real WebSocket. */
@RunWith(RobolectricTestRunner::class)
class IntercomViewModelTest {
    private val server = MockWebServer()
    /**
     * Server-side ends of each accepted upgrade, in order; the reconnect test counts them.
     */
    private val sockets = LinkedBlockingQueue<WebSocket>()
    /**
     * Text frames the app has sent, used to spot its register message.
     */
    private val received = LinkedBlockingQueue<String>()
    private val closing = LinkedBlockingQueue<WebSocket>()
    /**
     * Set on the test thread but read in onClosing on an OkHttp thread, hence volatile.
     */
    @Volatile private var holdClose = false
    private val relay = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) { sockets += webSocket }
        override fun onMessage(webSocket: WebSocket, text: String) { received += text }
        // Normally answers the app's close at once with 1000; with holdClose set the socket is
        // parked in closing, so the test chooses when the old connection finishes closing.
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            if (holdClose) closing += webSocket else webSocket.close(1000, null)
        }
    }
    private lateinit var socket: WebSocket
    private lateinit var vm: IntercomViewModel

    @Before
    fun connect() {
        // The upgrade response must be queued before the app dials, since MockWebServer serves
        // queued responses in order; the reconnect test queues a second one the same way.
        server.enqueue(MockResponse().withWebSocketUpgrade(relay))
        server.start()
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The view model gets the host and port only from these preferences, so they are written
        // before it is built and connected.
        AppPreferences(app).apply { username = "alice"; serverHost = "127.0.0.1"; serverPort = server.port }
        vm = IntercomViewModel(app)
        vm.connect()
        // The register message proves the socket is open, so sockets now holds exactly the one
        // entry that single() requires.
        waitFor { received.any { "\"register\"" in it } }
        socket = sockets.single()
        send("""{"type": "welcome", "device_id": "d1", "rooms": [{"id": "main_lobby", "name": "Main Lobby", "icon": "campaign", "members": []}, {"id": "ops", "name": "Ops", "icon": "work", "members": []}]}""")
        send("""{"type": "joined", "room": "main_lobby", "members": [{"device_id": "d1", "username": "alice"}, {"device_id": "d2", "username": "bob"}]}""")
        // Both frames are applied before any test body runs.
        waitFor { vm.currentRoom.value == "main_lobby" && vm.members.value.size == 2 }
    }

    @After
    fun close() {
        vm.wsClient.destroy()
        server.shutdown()
    }

    private fun send(json: String) { socket.send(json) }

    /**
     * Polls every 10 ms for up to 5 s and fails with "timed out"; each round idles the paused main
     * looper so work the view model posted there runs.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun textForTheCurrentRoomIsShownAndForAnotherRoomCountedUnread() {
        send("""{"type": "text", "room": "ops", "message_id": "m1", "username": "bob", "message": "elsewhere"}""")
        send("""{"type": "text", "room": "ops", "message_id": "m2", "username": "bob", "message": "again"}""")
        // Only this message is for the current room.
        send("""{"type": "text", "room": "main_lobby", "message_id": "m3", "device_id": "d2", "username": "bob", "message": "hi"}""")
        waitFor { vm.messages.value.isNotEmpty() }
        val shown = vm.messages.value.single()
        assertEquals(listOf("m3", "main_lobby", "hi", "text"), listOf(shown.id, shown.roomId, shown.message, shown.mediaType))
        // m1 and m2 never show; each adds one to the ops count, 0 + 1 + 1 = 2.
        assertEquals(mapOf("ops" to 2), vm.unreadCounts.value)
    }

    @Test
    fun anOldSocketClosingAfterAReconnectLeavesTheNewOneConnected() {
        // Served to the reconnect below.
        server.enqueue(MockResponse().withWebSocketUpgrade(relay))
        holdClose = true
        // The old socket's close is held by the listener, so its close callbacks can still arrive
        // after the new socket is up.
        vm.wsClient.disconnect()
        vm.wsClient.connect("127.0.0.1", server.port)
        waitFor { sockets.size == 2 && vm.connectionState.value == WebSocketClient.State.CONNECTED }
        // Completes the old close only now; poll returns null after 5 s, and the !! then fails the
        // test.
        closing.poll(5, TimeUnit.SECONDS)!!.close(1000, null)
        holdClose = false
        // Gives a late close callback from the old socket time to land before the state is
        // checked.
        Thread.sleep(300)
        assertEquals(WebSocketClient.State.CONNECTED, vm.connectionState.value)
    }

    @Test
    fun mediaIsShownWithItsDataAndCaption() {
        send("""{"type": "media", "room": "ops", "message_id": "m3", "username": "bob", "media_type": "image", "data": "AAAA"}""")
        send("""{"type": "media", "room": "main_lobby", "message_id": "m4", "username": "bob", "media_type": "image", "data": "AAEC", "caption": "look"}""")
        waitFor { vm.messages.value.isNotEmpty() }
        val media = vm.messages.value.single()
        // The caption is also used as the message text.
        assertEquals(listOf("image", "AAEC", "look", "look"), listOf(media.mediaType, media.mediaData, media.caption, media.message))
        assertEquals(mapOf("ops" to 1), vm.unreadCounts.value)
    }

    @Test
    fun pttStateMarksTheTalkerAndAMutedTalkerIsNotPlayed() {
        send("""{"type": "ptt_state", "device_id": "d2", "talking": true}""")
        waitFor { vm.members.value.any { it.isTalking } }
        // Members keep their joined order, alice then bob, and only d2 is talking.
        assertEquals(listOf(false, true), vm.members.value.map { it.isTalking })

        // 320 little-endian 16-bit samples of 0x4000 = 16384, about half of full scale, which is
        // enough for the level above 0.4 awaited below.
        val loud = ByteArray(640) { if (it % 2 == 1) 0x40 else 0 }.toByteString()
        vm.toggleMuteUser("d2")
        // The frame holds no sender, so silencing it rests on d2 being the talker marked above.
        socket.send(loud)
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        // There is nothing to wait for here, so a fixed sleep and one idle give a muted frame time
        // to be dropped.
        assertEquals(0f, vm.playbackLevel.value)
        vm.toggleMuteUser("d2")
        socket.send(loud)
        waitFor { vm.playbackLevel.value > 0.4f }
    }

    @Test
    fun presenceCountsMembersPerRoomAndListsEveryoneOnline() {
        send("""{"type": "presence", "rooms": {"main_lobby": [{"device_id": "d1", "username": "alice"}], "ops": [{"device_id": "d2", "username": "bob", "is_talking": true}]}, "panic_alerts": ["carol"], "offline_users": ["dave"]}""")
        waitFor { vm.allOnlineUsers.value.size == 2 }
        // presence replaces the counts: one member in each room.
        assertEquals(listOf(1, 1), vm.rooms.value.map { it.memberCount })
        assertEquals(listOf("alice", "bob"), vm.allOnlineUsers.value.map { it.username })
        // members shows only the current room's list from presence, replacing the two members from
        // joined.
        assertEquals(listOf("alice"), vm.members.value.map { it.username })
        assertEquals(listOf("carol"), vm.panicAlerts.value)
        assertEquals(listOf("dave"), vm.offlineUsers.value)
    }
}
