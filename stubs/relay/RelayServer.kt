/*
 * Stand-in for the relay server the app talks to (the real one can't be had). On 127.0.0.1 it
 * serves the app's WebSocket at /ws (registration, rooms with owners and PINs, text, media,
 * push-to-talk state, audio relaying, invites, admin and channel-owner commands, panic alerts,
 * presence; all from real state) and GET /version (the update offered), through OkHttp's
 * MockWebServer. Start it with:
 *   python3 tools/build.py -q test-compile exec:java -Dexec.mainClass=relay.RelayServerKt \
 *     -Dexec.classpathScope=test -Dexec.args="--port 8450 --admins alice --super-admins alice"
 * Arguments: --port (default 8450), --admins a,b, --super-admins a, --version (default 2.4),
 * --notes, --url (the update offered at /version).
 */
package relay

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.net.InetAddress
import java.time.Instant
import java.util.concurrent.CountDownLatch
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString

class RelayServer(
    private val requestedPort: Int = 8450, admins: Collection<String> = emptyList(), superAdmins: Collection<String> = emptyList(),
    private val version: String = "2.4", private val notes: String = "", private val url: String = "",
) {
    private class Client(val ws: WebSocket) { var deviceId: String? = null; var name = ""; var room = LOBBY; var talking = false }

    private class Room(val id: String, val name: String, val icon: String, val ownerDevice: String?, val ownerName: String?,
                       var pin: String? = null) { val blocked = mutableSetOf<String>() }

    private val gson = Gson()
    private val server = MockWebServer()
    private val clients = mutableListOf<Client>()
    private val deviceIds = mutableMapOf<String, String>()   // fingerprint -> device id
    private val knownNames = mutableMapOf<String, String>()  // fingerprint -> last name registered
    private val rooms = linkedMapOf(LOBBY to Room(LOBBY, "Main Lobby", "campaign", null, null))
    private val banned = mutableSetOf<String>()
    private val admins = admins.toMutableSet()
    private val superAdmins = superAdmins.toMutableSet()
    private val panicAlerts = linkedSetOf<String>()
    private val seenNames = linkedSetOf<String>()
    private val pinRequests = mutableMapOf<String, Pair<Client, String>>() // request id -> asker, room id
    private var counter = 0

    val port: Int get() = server.port

    fun start() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.requestUrl?.encodedPath
                return if (path == "/ws") MockResponse().withWebSocketUpgrade(listener())
                else if (path == "/version" && request.method == "GET") MockResponse().setHeader("Content-Type", "application/json")
                    .setBody(gson.toJson(mapOf("version" to version, "notes" to notes, "url" to url)))
                else MockResponse().setResponseCode(404)
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), requestedPort)
    }

    fun close() {
        synchronized(this) { clients.toList() }.forEach { it.ws.close(1001, "server closing") }
        server.shutdown()
    }

    private fun listener() = object : WebSocketListener() {
        private var client: Client? = null
        override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) {
            synchronized(this@RelayServer) { client = Client(webSocket).also { clients += it } }
        }
        override fun onMessage(webSocket: WebSocket, text: String) {
            val c = client ?: return
            val json = runCatching { gson.fromJson(text, JsonObject::class.java) }.getOrNull() ?: return
            synchronized(this@RelayServer) { handle(c, json) }
        }
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            val c = client ?: return
            synchronized(this@RelayServer) {
                if (c.deviceId != null) members(c.room).filter { it !== c }.forEach { it.ws.send(bytes) }
            }
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            gone()
        }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone()
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: okhttp3.Response?) = gone()
        private fun gone() = synchronized(this@RelayServer) {
            val c = client ?: return
            if (clients.remove(c) && c.deviceId != null) presence()
        }
    }

    // Everything below runs with the lock held.

    private fun registered() = clients.filter { it.deviceId != null }
    private fun members(room: String) = registered().filter { it.room == room }
    private fun byDevice(id: String?) = registered().filter { it.deviceId == id }
    private fun isAdmin(name: String) = name in admins || name in superAdmins

    private fun Client.send(vararg fields: Pair<String, Any?>) { ws.send(gson.toJson(mapOf(*fields))) }
    private fun everyone(vararg fields: Pair<String, Any?>) = registered().forEach { it.send(*fields) }

    private fun memberJson(c: Client) = mapOf("device_id" to c.deviceId, "username" to c.name, "is_talking" to c.talking)
    private fun roomJson(r: Room): Map<String, Any?> {
        val m = members(r.id).map(::memberJson)
        return mapOf("id" to r.id, "name" to r.name, "icon" to r.icon, "member_count" to m.size, "members" to m,
            "has_pin" to (r.pin != null), "created_by" to r.ownerName)
    }
    private fun roomList() = rooms.values.map(::roomJson)

    private fun presence() {
        val online = registered().map { it.name }.toSet()
        everyone("type" to "presence",
            "rooms" to rooms.keys.associateWith { id -> members(id).map(::memberJson) },
            "panic_alerts" to panicAlerts.toList(),
            "offline_users" to seenNames.filter { it !in online })
    }

    private fun moveTo(c: Client, room: Room) {
        c.room = room.id
        c.talking = false
        c.send("type" to "joined", "room" to room.id, "is_owner" to (room.ownerDevice == c.deviceId),
            "owner" to (room.ownerName ?: ""), "members" to members(room.id).map(::memberJson))
    }

    private fun result(c: Client, action: String, target: String, success: Boolean, message: String? = null) =
        c.send("type" to "admin_action_result", "action" to action, "target" to target, "success" to success, "message" to message)

    private fun drop(c: Client, type: String, message: String) {
        c.send("type" to type, "message" to message)
        c.ws.close(1000, type)
        clients.remove(c)
    }

    private fun handle(c: Client, j: JsonObject) {
        fun s(k: String): String? = j.get(k)?.takeIf { !it.isJsonNull }?.asString
        fun b(k: String): Boolean = j.get(k)?.takeIf { !it.isJsonNull }?.asBoolean ?: false
        val type = s("type") ?: return
        if (type == "register") return register(c, s("username") ?: "", s("device_fingerprint") ?: "")
        val me = c.deviceId ?: return
        val room = s("room")?.let { rooms[it] }
        when (type) {
            "join" -> if (room != null) join(c, room, s("pin"))
            "leave" -> { moveTo(c, rooms.getValue(LOBBY)); presence() }
            "pin_grant" -> {
                val (asker, id) = pinRequests[s("request_id")] ?: return
                val target = rooms[id]?.takeIf { it.ownerDevice == me } ?: return
                pinRequests.remove(s("request_id"))
                if (b("granted") && asker in clients) { moveTo(asker, target); presence() }
            }
            "create_room" -> {
                val id = s("room_id") ?: ""
                if (id.isBlank() || id in rooms) return result(c, "create", id, false, "Room already exists")
                val r = Room(id, s("name") ?: id, s("icon") ?: "campaign", me, c.name, s("pin")?.ifBlank { null })
                rooms[id] = r
                everyone("type" to "room_created", "room" to roomJson(r))
            }
            "text" -> everyone("type" to "text", "room" to s("room"), "message_id" to "m${++counter}", "device_id" to me,
                "username" to c.name, "message" to s("message"), "timestamp" to Instant.now().toString())
            "media" -> {
                val msg = arrayOf("type" to "media", "room" to s("room"), "message_id" to "m${++counter}", "device_id" to me,
                    "username" to c.name, "media_type" to s("media_type"), "data" to s("data"), "caption" to s("caption"),
                    "timestamp" to Instant.now().toString())
                members(s("room") ?: c.room).forEach { it.send(*msg) }
            }
            "ptt_state" -> {
                c.talking = b("talking")
                members(c.room).forEach { it.send("type" to "ptt_state", "device_id" to me, "talking" to c.talking) }
                presence()
            }
            "invite" -> if (room != null) byDevice(s("target_device_id")).forEach {
                it.send("type" to "invite", "room" to room.id, "room_name" to room.name, "from_username" to c.name)
            }
            "panic_wipe" -> {
                panicAlerts += c.name
                everyone("type" to "panic_alert", "username" to c.name)
                presence()
            }
            "kick", "ban", "unban" -> admin(c, type, s("target_device_id"), s("target_username"))
            "promote", "demote" -> {
                val name = s("target_username") ?: ""
                if (c.name !in superAdmins) return result(c, type, name, false, "Not a super admin")
                if (type == "promote") admins += name else { admins -= name; superAdmins -= name }
                c.send("type" to "${type}_confirmed", "username" to name)
                registered().filter { it.name == name }.forEach {
                    it.send("type" to "admin_status", "is_admin" to isAdmin(name), "is_super_admin" to (name in superAdmins),
                        "message" to if (type == "promote") "You are now an admin" else "Your admin rights were removed")
                }
            }
            "channel_kick", "channel_block", "channel_unblock", "change_pin", "delete_channel" ->
                channel(c, type, room, s("target_device_id"), s("target_username"), s("pin"))
        }
    }

    private fun register(c: Client, username: String, fingerprint: String) {
        val name = username.ifBlank { "Anonymous" }
        if (name in banned) return drop(c, "banned", "You are banned from this server")
        val known = knownNames[fingerprint]
        c.deviceId = deviceIds.getOrPut(fingerprint) { "dev-${deviceIds.size + 1}" }
        c.name = name
        if (username.isNotBlank()) knownNames[fingerprint] = name
        seenNames += name
        c.send("type" to "welcome", "device_id" to c.deviceId, "is_admin" to isAdmin(name),
            "is_super_admin" to (name in superAdmins), "known_username" to known, "rooms" to roomList())
        moveTo(c, rooms.getValue(LOBBY))
        presence()
    }

    private fun join(c: Client, room: Room, pin: String?) {
        if (c.name in room.blocked) return c.send("type" to "channel_blocked", "message" to "You are blocked from ${room.name}")
        if (room.pin != null && pin != room.pin && room.ownerDevice != c.deviceId) {
            c.send("type" to "pin_required", "room" to room.id)
            val id = "req-${++counter}"
            pinRequests[id] = c to room.id
            byDevice(room.ownerDevice).forEach {
                it.send("type" to "pin_request_notification", "request_id" to id, "requester_name" to c.name, "requester_ip" to "")
            }
            return
        }
        moveTo(c, room)
        presence()
    }

    private fun admin(c: Client, action: String, targetId: String?, targetName: String?) {
        val targets = byDevice(targetId)
        val name = targetName ?: targets.firstOrNull()?.name ?: ""
        if (!isAdmin(c.name)) return result(c, action, name, false, "Not an admin")
        when (action) {
            "kick" -> {
                if (targets.isEmpty()) return result(c, action, name, false, "User not found")
                targets.forEach { drop(it, "kicked", "You have been kicked by an admin") }
                result(c, action, name, true)
                presence()
            }
            "ban" -> {
                banned += name
                registered().filter { it.deviceId == targetId || it.name == name }.forEach { drop(it, "banned", "You have been banned") }
                c.send("type" to "ban_confirmed", "username" to name)
                presence()
            }
            "unban" -> { banned -= name; c.send("type" to "unban_confirmed", "username" to name) }
        }
    }

    private fun channel(c: Client, type: String, room: Room?, targetId: String?, targetName: String?, pin: String?) {
        val targets = byDevice(targetId)
        val name = targetName ?: targets.firstOrNull()?.name ?: ""
        if (room == null || room.ownerDevice != c.deviceId) return result(c, type, name, false, "Not the channel owner")
        val lobby = rooms.getValue(LOBBY)
        when (type) {
            "channel_kick" -> {
                targets.filter { it.room == room.id }.forEach {
                    it.send("type" to "channel_kicked", "message" to "You were removed from ${room.name}")
                    moveTo(it, lobby)
                }
                result(c, "kick", name, true)
            }
            "channel_block" -> {
                room.blocked += name
                targets.forEach {
                    it.send("type" to "channel_blocked", "message" to "You are blocked from ${room.name}")
                    if (it.room == room.id) moveTo(it, lobby)
                }
                c.send("type" to "channel_block_confirmed", "username" to name)
            }
            "channel_unblock" -> { room.blocked -= name; c.send("type" to "channel_unblock_confirmed", "username" to name) }
            "change_pin" -> {
                room.pin = pin?.ifBlank { null }
                c.send("type" to "pin_changed_confirmed", "room" to room.id)
                members(room.id).filter { it !== c }.forEach {
                    it.send("type" to "pin_changed", "message" to "The PIN of ${room.name} was changed")
                }
                everyone("type" to "rooms_updated", "rooms" to roomList())
            }
            "delete_channel" -> {
                val inside = members(room.id)
                rooms.remove(room.id)
                pinRequests.values.removeAll { it.second == room.id }
                inside.forEach {
                    it.send("type" to "channel_deleted", "message" to "${room.name} was deleted")
                    moveTo(it, lobby)
                }
                everyone("type" to "rooms_updated", "rooms" to roomList())
            }
        }
        presence()
    }

    companion object { const val LOBBY = "main_lobby" }
}

fun main(args: Array<String>) {
    val opts = args.toList().chunked(2).filter { it.size == 2 }.associate { (k, v) -> k.removePrefix("--") to v }
    fun list(k: String) = opts[k]?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()
    val server = RelayServer(opts["port"]?.toInt() ?: 8450, list("admins"), list("super-admins"),
        opts["version"] ?: "2.4", opts["notes"] ?: "", opts["url"] ?: "")
    server.start()
    println("Relay stand-in listening on ws://127.0.0.1:${server.port}/ws")
    Runtime.getRuntime().addShutdownHook(Thread { server.close() })
    CountDownLatch(1).await()
}
