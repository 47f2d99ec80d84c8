/*
 * Runs a real RelayServer on a loopback port and drives IntercomViewModel instances against it
 * over WebSocket, all inside one Robolectric process. Each test starts the server first, then
 * builds its clients one at a time with client(), which gives each a distinct ANDROID_ID before
 * constructing the view model and waits until it reaches main_lobby. Every expectation after an
 * action goes through await, which runs pending main-looper work and polls until the condition
 * holds or five seconds pass. tearDown cancels the frame collectors, destroys each view model's
 * socket client and audio engine, and closes the server.
 */
package com.renriro.app

import android.os.Looper
import android.provider.Settings
import com.renriro.app.viewmodel.IntercomViewModel
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import relay.RelayServer

/** Two of the app's own view models talking to each other through the relay stand-in. */
@RunWith(RobolectricTestRunner::class)
class RelayTest {
    /**
     * Null until startServer runs, so tearDown closes a server only when a test got that far.
     */
    private var server: RelayServer? = null
    /**
     * Every view model built by client(), kept so tearDown can release its socket client and audio
     * engine.
     */
    private val vms = mutableListOf<IntercomViewModel>()
    /**
     * Unconfined scope that hosts the audio-frame collectors; cancelling it in tearDown ends their
     * collect loops.
     */
    private val scope = CoroutineScope(Dispatchers.Unconfined)

    /**
     * Port 0 lets MockWebServer bind any free port, and client() reads the real one back through
     * server.port; the names given here form the relay's admin list.
     */
    private fun startServer(vararg admins: String) = RelayServer(0, admins.toList()).also { it.start(); server = it }

    /** A connected view model with its own device fingerprint, once the relay has put it in the lobby. */
    private fun client(name: String): IntercomViewModel {
        val app = RuntimeEnvironment.getApplication()
        // Written before the view model is built, so each client gets a different ANDROID_ID, and
        // registersAndLandsInTheLobby checks that their device ids differ.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "fp-$name")
        val vm = IntercomViewModel(app)
        vms += vm
        // The preferences are shared by both view models, so each registers before the next is made.
        vm.prefs.username = name
        vm.prefs.serverHost = "127.0.0.1"
        vm.prefs.serverPort = server!!.port
        vm.connect()
        await { vm.currentRoom.value == "main_lobby" }
        return vm
    }

    private fun await(condition: () -> Boolean) {
        // Five-second deadline; check throws IllegalStateException with "timed out" once it passes
        // with the condition still false.
        val end = System.currentTimeMillis() + 5000
        while (true) {
            // Drains tasks queued on the main looper before each test of the condition, so state
            // updates posted there become visible; sleeping alone would not run them.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    @After
    fun tearDown() {
        // Cancelled first so the collectors stop before the clients feeding them are destroyed.
        scope.cancel()
        vms.forEach { it.wsClient.destroy(); it.audioEngine.destroy() }
        server?.close()
    }

    @Test
    fun registersAndLandsInTheLobby() {
        startServer()
        val a = client("alice")
        val b = client("bob")
        assertTrue(a.myDeviceId.value.isNotEmpty())
        assertTrue(a.myDeviceId.value != b.myDeviceId.value)
        assertTrue(a.rooms.value.any { it.id == "main_lobby" })
        await { a.members.value.map { it.username }.toSet() == setOf("alice", "bob") }
    }

    @Test
    fun pinLockedJoinIsGrantedByTheOwner() {
        startServer()
        val owner = client("alice")
        val other = client("bob")
        owner.createRoom("Ops", pin = "1234")
        // Waits until bob's room list shows ops with its PIN flag before he tries to join it.
        await { other.rooms.value.any { it.id == "ops" && it.hasPin } }
        // No PIN is given, so the relay answers bob with pin_required and forwards a request to
        // the room owner instead of moving him.
        other.joinRoom("ops")
        await { other.pinRequired.value == "ops" && owner.pendingPinRequest.value != null }
        val request = owner.pendingPinRequest.value!!
        assertEquals("bob", request.name)
        // Granting makes the relay move bob into ops even though he never sent the PIN.
        owner.grantPinRequest(request.requestId, true)
        await { other.currentRoom.value == "ops" }
    }

    @Test
    fun textToAnotherRoomCountsAsUnread() {
        startServer()
        val a = client("alice")
        val b = client("bob")
        // The assertions expect the room created under the name Ops to appear with the id ops.
        a.createRoom("Ops")
        await { a.rooms.value.any { it.id == "ops" } }
        a.joinRoom("ops")
        await { a.currentRoom.value == "ops" }
        a.sendText("hello")
        // The relay sends text to every registered client, so bob receives it while still in
        // main_lobby; for him it must count as unread for ops, and the next assertion checks it
        // never enters his message list.
        await { b.unreadCounts.value["ops"] == 1 && a.messages.value.any { it.message == "hello" } }
        assertTrue(b.messages.value.none { it.message == "hello" })
    }

    @Test
    fun audioGoesToTheOtherMemberOnly() {
        startServer()
        val a = client("alice")
        val b = client("bob")
        val gotA = CopyOnWriteArrayList<ByteArray>()
        val gotB = CopyOnWriteArrayList<ByteArray>()
        // UNDISPATCHED begins collecting immediately, before any frame is sent, so the first frame
        // cannot be missed.
        scope.launch(start = CoroutineStart.UNDISPATCHED) { a.wsClient.audioFrames.collect { gotA += it } }
        scope.launch(start = CoroutineStart.UNDISPATCHED) { b.wsClient.audioFrames.collect { gotB += it } }
        // A known 640-byte pattern, so the copy bob receives can be compared byte for byte.
        val frame = ByteArray(640) { it.toByte() }
        a.wsClient.sendAudioBytes(frame)
        await { gotB.isNotEmpty() }
        assertArrayEquals(frame, gotB.single())
        // Leaves time for any frame echoed back to alice to arrive before asserting that none did.
        Thread.sleep(300)
        assertTrue(gotA.isEmpty())
    }

    @Test
    fun adminCommandIsRefusedFromAUserAndAllowedFromAnAdmin() {
        startServer("alice")
        val admin = client("alice")
        val user = client("bob")
        // A raw kick sent straight over the socket, bypassing any check in the view model, so the
        // refusal must come from the relay.
        user.wsClient.sendJson(mapOf("type" to "kick", "target_device_id" to admin.myDeviceId.value))
        await { user.adminMessage.value?.startsWith("Failed to kick") == true }
        // alice was passed to startServer as an admin, so her view model must report admin rights.
        assertTrue(admin.isAdmin.value)
        admin.kickUser(user.myDeviceId.value)
        // A successful kick should give bob a kicked message and report success to alice by his
        // name.
        await { user.kickedMessage.value != null && admin.adminMessage.value == "Kicked bob successfully" }
    }
}
