/*
 * Holds the client state of a push-to-talk intercom and turns user actions into JSON commands sent
 * over a WebSocket. Server messages come back through handleMessage into StateFlows that the UI
 * observes. Microphone frames go from the AudioEngine callback straight to the socket. Received
 * frames are played unless the app is in the background with background audio off, or a muted
 * member is talking. On each switch to CONNECTED the client registers and rejoins its current
 * room, which changes only when the server answers with joined or channel_deleted; chat is kept
 * only for that room, while other rooms get unread counts.
 */
package com.renriro.app.viewmodel

import android.app.Application
import android.provider.Settings
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.renriro.app.audio.AudioEngine
import com.renriro.app.data.AppPreferences
import com.renriro.app.data.ChatMessage
import com.renriro.app.data.Member
import com.renriro.app.data.Room
import com.renriro.app.network.WebSocketClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Main ViewModel: rooms, chat, push-to-talk audio and admin commands
 * exchanged with the server over the WebSocket connection.
 */
class IntercomViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Settings store read for server host and port, username and VOX values. It is written on join
     * (lastRoom), on VOX changes and when the server recovers a username.
     */
    val prefs = AppPreferences(app)
    /**
     * Its state, audioFrames and jsonMessages flows are collected in init, so every server event
     * reaches this ViewModel through that client.
     */
    val wsClient = WebSocketClient()
    val audioEngine = AudioEngine(app)

    /**
     * Turns JSON arrays and objects from the server into Room and Member instances, through
     * TypeToken for the generic lists.
     */
    private val gson = Gson()

    /**
     * Replaced as a whole by parseRooms, updated per room by presence, and appended to by
     * room_created.
     */
    private val _rooms = MutableStateFlow<List<Room>>(emptyList())
    val rooms: StateFlow<List<Room>> = _rooms.asStateFlow()
    /**
     * Null until the first joined message. joinRoom does not set it; only the joined and
     * channel_deleted handlers do.
     */
    private val _currentRoom = MutableStateFlow<String?>(null)
    val currentRoom: StateFlow<String?> = _currentRoom.asStateFlow()
    /**
     * Messages of the current room only. Saved ones survive room changes and
     * clearEphemeralMessages.
     */
    private val _messages = MutableStateFlow<List<ChatMessage>>(emptyList())
    val messages: StateFlow<List<ChatMessage>> = _messages.asStateFlow()
    /**
     * Members of the current room, taken from joined or presence; ptt_state toggles their
     * isTalking flag, which the playback filter reads.
     */
    private val _members = MutableStateFlow<List<Member>>(emptyList())
    val members: StateFlow<List<Member>> = _members.asStateFlow()
    /**
     * Empty until the server's welcome message supplies the id.
     */
    private val _myDeviceId = MutableStateFlow("")
    val myDeviceId: StateFlow<String> = _myDeviceId.asStateFlow()
    /**
     * Id of the room for which the server asked for a PIN; null means no PIN dialog is pending.
     */
    private val _pinRequired = MutableStateFlow<String?>(null)
    val pinRequired: StateFlow<String?> = _pinRequired.asStateFlow()
    /**
     * Set by an incoming invite and cleared by acceptInvite or dismissInvite, so only the latest
     * invite is kept.
     */
    private val _pendingInvite = MutableStateFlow<Invite?>(null)
    val pendingInvite: StateFlow<Invite?> = _pendingInvite.asStateFlow()
    /**
     * Flattened members of every room from the last presence message; a member listed in two rooms
     * appears twice.
     */
    private val _allOnlineUsers = MutableStateFlow<List<Member>>(emptyList())
    val allOnlineUsers: StateFlow<List<Member>> = _allOnlineUsers.asStateFlow()
    /**
     * Both admin flags come only from welcome and admin_status, and gate the admin commands below
     * on the client side.
     */
    private val _isAdmin = MutableStateFlow(false)
    val isAdmin: StateFlow<Boolean> = _isAdmin.asStateFlow()
    private val _isSuperAdmin = MutableStateFlow(false)
    val isSuperAdmin: StateFlow<Boolean> = _isSuperAdmin.asStateFlow()
    private val _adminMessage = MutableStateFlow<String?>(null)
    val adminMessage: StateFlow<String?> = _adminMessage.asStateFlow()
    /**
     * Device ids muted on this device only; they are never sent to the server and only affect
     * playback.
     */
    private val _mutedUsers = MutableStateFlow<Set<String>>(emptySet())
    val mutedUsers: StateFlow<Set<String>> = _mutedUsers.asStateFlow()
    /**
     * True by default, so received audio keeps playing in the background until turned off.
     */
    private val _backgroundAudio = MutableStateFlow(true)
    val backgroundAudio: StateFlow<Boolean> = _backgroundAudio.asStateFlow()
    /**
     * Has no public flow; only the audio collector in init reads it.
     */
    private val _isInBackground = MutableStateFlow(false)
    private val _isChannelOwner = MutableStateFlow(false)
    val isChannelOwner: StateFlow<Boolean> = _isChannelOwner.asStateFlow()
    private val _channelOwner = MutableStateFlow("")
    val channelOwner: StateFlow<String> = _channelOwner.asStateFlow()
    /**
     * Shared by kicked, banned, channel_blocked and channel_kicked, so a later one overwrites an
     * earlier one not yet dismissed.
     */
    private val _kickedMessage = MutableStateFlow<String?>(null)
    val kickedMessage: StateFlow<String?> = _kickedMessage.asStateFlow()
    /**
     * Usernames. A presence message that carries panic_alerts replaces the whole list, and a
     * panic_alert message appends one name.
     */
    private val _panicAlerts = MutableStateFlow<List<String>>(emptyList())
    val panicAlerts: StateFlow<List<String>> = _panicAlerts.asStateFlow()
    private val _offlineUsers = MutableStateFlow<List<String>>(emptyList())
    val offlineUsers: StateFlow<List<String>> = _offlineUsers.asStateFlow()
    private val _unreadCounts = MutableStateFlow<Map<String, Int>>(emptyMap()) // roomId → unread
    val unreadCounts: StateFlow<Map<String, Int>> = _unreadCounts.asStateFlow()
    /**
     * Only one pending request is held; a new notification replaces an unanswered one.
     */
    private val _pendingPinRequest = MutableStateFlow<PinRequest?>(null)
    val pendingPinRequest: StateFlow<PinRequest?> = _pendingPinRequest.asStateFlow()

    // ── Derived StateFlows ──────────────────────────────────────────────────

    val connectionState = wsClient.state
    /**
     * The audio engine's own flows, exposed as they are so the UI can watch transmit state and
     * levels.
     */
    val isTransmitting = audioEngine.isTransmitting
    val audioLevel = audioEngine.audioLevel
    val playbackLevel = audioEngine.playbackLevel

    /**
     * ANDROID_ID is sent with every register call; "unknown" is used when the platform returns
     * null.
     */
    private val deviceFingerprint: String =
        Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"

    /**
     * The frame callback and the three collectors are set up before connect() can run, so nothing
     * from the first connection is missed.
     */
    init {
        // Wire audio engine to WebSocket
        audioEngine.onAudioFrame = { frame ->
            wsClient.sendAudioBytes(frame)
        }

        // Forward received audio to playback (with background check)
        viewModelScope.launch {
            // The filter is checked per frame against the latest member and mute state. For
            // example, if member "d1" is talking and "d1" is muted, every frame is dropped until a
            // ptt_state message sets its isTalking back to false.
            wsClient.audioFrames.collect { frame ->
                // Frames are also dropped while a muted member is the one talking.
                val mutedTalking = _members.value.any { it.isTalking && it.deviceId in _mutedUsers.value }
                if ((!_isInBackground.value || _backgroundAudio.value) && !mutedTalking) {
                    audioEngine.playFrame(frame)
                }
            }
        }

        // Collect JSON messages
        viewModelScope.launch {
            // handleMessage runs in this single coroutine, one message at a time, so server
            // messages are applied in arrival order.
            wsClient.jsonMessages.collect { json -> handleMessage(json) }
        }

        // Auto-register on connect
        viewModelScope.launch {
            // A StateFlow delivers its current value and then each change, so every reconnect
            // registers again and rejoins the last confirmed room.
            wsClient.state.collect { state ->
                if (state == WebSocketClient.State.CONNECTED) {
                    // Registers with the saved username, which may be blank here; welcome can then
                    // replace it with a known_username and register again.
                    wsClient.register(prefs.username, deviceFingerprint)
                    // Re-join current room
                    _currentRoom.value?.let { wsClient.joinRoom(it) }
                }
            }
        }

        // Apply VOX settings
        audioEngine.isVoxEnabled = prefs.voxEnabled
        // VOX settings are read from prefs once at construction; later changes go through
        // setVoxEnabled and setVoxThreshold, which update both.
        audioEngine.voxThreshold = prefs.voxThreshold
    }

    // ── Connection ──────────────────────────────────────────────────────────

    fun connect() {
        // Host and port are read from prefs on each call, so changed settings take effect on the
        // next connect.
        wsClient.connect(prefs.serverHost, prefs.serverPort)
    }

    // ── Rooms ───────────────────────────────────────────────────────────────

    fun joinRoom(roomId: String, pin: String? = null) {
        // The old room's unsaved messages and unread count are cleared before the server answers,
        // even if the join is later refused with pin_required. Saved messages stay.
        _pinRequired.value = null
        _messages.value = _messages.value.filter { it.isSaved }
        // Clear unread for this room
        _unreadCounts.value = _unreadCounts.value.toMutableMap().also { it.remove(roomId) }
        // Saved before the server confirms the join, so it holds the requested room even if the
        // join is refused.
        prefs.lastRoom = roomId
        val msg = mutableMapOf<String, Any>("type" to "join", "room" to roomId)
        // Any non-null pin is sent, including an empty one; createRoom drops blank pins instead.
        if (pin != null) msg["pin"] = pin
        // _currentRoom is not set here; the joined reply sets it. Text arriving for the new room
        // before that reply is counted as unread.
        wsClient.sendJson(msg)
    }

    fun dismissPinDialog() { _pinRequired.value = null }

    /**
     * The server builds the room and announces it with room_created; nothing local changes here.
     */
    fun createRoom(name: String, icon: String = "campaign", pin: String? = null) {
        // The id is the trimmed name in lower case with spaces turned into underscores. For
        // example, "  Night Shift " gives "night_shift". Other whitespace such as tabs is kept.
        val roomId = name.trim().lowercase().replace(" ", "_")
        val msg = mutableMapOf<String, Any>(
            "type" to "create_room",
            "room_id" to roomId,
            "name" to name.trim(),
            "icon" to icon,
        )
        // A null, empty or all-space pin creates the room without a PIN.
        if (!pin.isNullOrBlank()) msg["pin"] = pin
        wsClient.sendJson(msg)
    }

    // ── Invites ─────────────────────────────────────────────────────────────

    fun sendInvite(targetDeviceId: String, roomId: String) {
        // The server forwards this to the target, where it arrives as an invite message.
        wsClient.sendJson(mapOf("type" to "invite", "target_device_id" to targetDeviceId, "room" to roomId))
    }

    fun acceptInvite() {
        // The join is sent without a PIN, so a protected room answers with pin_required and the
        // PIN dialog appears.
        _pendingInvite.value?.let { joinRoom(it.room) }
        _pendingInvite.value = null
    }

    fun dismissInvite() { _pendingInvite.value = null }

    // ── Text messages ────────────────────────────────────────────────────────

    fun sendText(text: String) {
        // Without a confirmed current room the text is dropped silently; sendMedia does the same.
        val room = _currentRoom.value ?: return
        wsClient.sendText(room, text)
    }

    fun sendMedia(mediaType: String, base64Data: String, caption: String = "") {
        val room = _currentRoom.value ?: return
        wsClient.sendMedia(room, mediaType, base64Data, caption)
    }

    /**
     * Local only: the saved flag decides which messages survive joinRoom and
     * clearEphemeralMessages. Every message with a matching id is toggled.
     */
    fun toggleSaveMessage(messageId: String) {
        _messages.value = _messages.value.map {
            if (it.id == messageId) it.copy(isSaved = !it.isSaved) else it
        }
    }

    fun clearEphemeralMessages() {
        // Keep only saved messages
        _messages.value = _messages.value.filter { it.isSaved }
    }

    // ── PTT ──────────────────────────────────────────────────────────────────

    fun setPttPressed(pressed: Boolean) {
        // The engine flag controls local capture, while the server is told so it can broadcast
        // ptt_state to the other members.
        audioEngine.isPttPressed = pressed
        wsClient.sendPttState(pressed)
    }

    /**
     * Each setter updates the running engine and prefs together, so the value is also used the
     * next time the ViewModel is built.
     */
    fun setVoxEnabled(enabled: Boolean) {
        audioEngine.isVoxEnabled = enabled
        prefs.voxEnabled = enabled
    }

    fun setVoxThreshold(threshold: Float) {
        audioEngine.voxThreshold = threshold
        prefs.voxThreshold = threshold
    }

    /**
     * Starting and stopping the engine is left to the caller; nothing in this class calls these.
     */
    fun startAudio() = audioEngine.start()
    fun stopAudio() = audioEngine.stop()

    // ── Muting and background audio ─────────────────────────────────────────

    fun toggleMuteUser(deviceId: String) {
        // A copy is changed and assigned back so the StateFlow emits a new set; mutating the old
        // set in place would not notify collectors.
        val current = _mutedUsers.value.toMutableSet()
        if (deviceId in current) current.remove(deviceId) else current.add(deviceId)
        _mutedUsers.value = current
    }

    fun isUserMuted(deviceId: String): Boolean = deviceId in _mutedUsers.value

    fun setBackgroundAudio(enabled: Boolean) { _backgroundAudio.value = enabled }

    fun setInBackground(inBg: Boolean) { _isInBackground.value = inBg }

    // ── Admin commands ──────────────────────────────────────────────────────

    fun kickUser(targetDeviceId: String) {
        // Returns without sending when the server has not marked this client as admin; the
        // server's answer arrives as admin_action_result or a *_confirmed message.
        if (!_isAdmin.value) return
        wsClient.sendJson(mapOf("type" to "kick", "target_device_id" to targetDeviceId))
    }

    fun banUser(targetDeviceId: String, targetUsername: String) {
        if (!_isAdmin.value) return
        wsClient.sendJson(mapOf("type" to "ban", "target_device_id" to targetDeviceId, "target_username" to targetUsername))
    }

    fun unbanUser(targetUsername: String) {
        if (!_isAdmin.value) return
        wsClient.sendJson(mapOf("type" to "unban", "target_username" to targetUsername))
    }

    fun promoteUser(targetUsername: String) {
        // Promote and demote need the super admin flag, not just admin.
        if (!_isSuperAdmin.value) return
        wsClient.sendJson(mapOf("type" to "promote", "target_username" to targetUsername))
    }

    fun demoteUser(targetUsername: String) {
        if (!_isSuperAdmin.value) return
        wsClient.sendJson(mapOf("type" to "demote", "target_username" to targetUsername))
    }

    fun dismissKickedMessage() { _kickedMessage.value = null }
    fun dismissAdminMessage() { _adminMessage.value = null }

    // Panic wipe
    fun sendPanicWipe() { wsClient.sendJson(mapOf("type" to "panic_wipe")) }

    // Channel admin
    fun channelKickUser(targetDeviceId: String) {
        // Channel commands need a confirmed current room and carry its id; no local admin flag is
        // checked, so the server decides on ownership.
        val room = _currentRoom.value ?: return
        wsClient.sendJson(mapOf("type" to "channel_kick", "room" to room, "target_device_id" to targetDeviceId))
    }

    fun channelBlockUser(targetDeviceId: String, targetUsername: String) {
        val room = _currentRoom.value ?: return
        wsClient.sendJson(mapOf("type" to "channel_block", "room" to room, "target_device_id" to targetDeviceId, "target_username" to targetUsername))
    }

    fun channelUnblockUser(targetUsername: String) {
        val room = _currentRoom.value ?: return
        wsClient.sendJson(mapOf("type" to "channel_unblock", "room" to room, "target_username" to targetUsername))
    }

    fun changeChannelPin(newPin: String?) {
        val room = _currentRoom.value ?: return
        val msg = mutableMapOf<String, Any>("type" to "change_pin", "room" to room)
        // A null newPin omits the pin key from the message.
        if (newPin != null) msg["pin"] = newPin
        wsClient.sendJson(msg)
    }

    fun deleteChannel() {
        // "main_lobby" is also the room the client falls back to on channel_deleted.
        val room = _currentRoom.value ?: return
        if (room == "main_lobby") return // Can't delete the default room
        wsClient.sendJson(mapOf("type" to "delete_channel", "room" to room))
    }

    fun grantPinRequest(requestId: String, granted: Boolean) {
        // The pending request is cleared whether or not it was granted.
        wsClient.sendJson(mapOf("type" to "pin_grant", "request_id" to requestId, "granted" to granted))
        _pendingPinRequest.value = null
    }

    fun dismissPinRequest() { _pendingPinRequest.value = null }

    // ── Message handler ──────────────────────────────────────────────────────

    private fun handleMessage(json: JsonObject) {
        // A message with no type is ignored, and a type not listed below falls through the when
        // without effect.
        when (json.get("type")?.asString ?: return) {

            "welcome" -> {
                // A welcome without device_id or admin flags resets them to empty and false.
                _myDeviceId.value = json.get("device_id")?.asString ?: ""
                _isAdmin.value = json.get("is_admin")?.asBoolean ?: false
                _isSuperAdmin.value = json.get("is_super_admin")?.asBoolean ?: false
                // Auto-recover username from server if we have a known device mapping
                json.get("known_username")?.asString?.let { serverUsername ->
                    if (prefs.username.isBlank() || prefs.username == "Anonymous") {
                        // The recovered name is used only when the saved one is blank or
                        // "Anonymous", and registration is sent again under it.
                        prefs.username = serverUsername
                        wsClient.register(serverUsername, deviceFingerprint)
                    }
                }
                // Welcome may also carry the room list, which replaces _rooms.
                parseRooms(json)
            }

            "rooms_updated" -> parseRooms(json)

            "presence" -> {
                // Presence only updates rooms already in _rooms; ids in the message that match no
                // known room are ignored.
                val roomsMap = json.getAsJsonObject("rooms") ?: return
                val updated = _rooms.value.map { room ->
                    val memberData = roomsMap.get(room.id)
                    // Three shapes are accepted. An array gives the full member list; an object
                    // gives only a count, for example {"count": 3} sets memberCount to 3 with no
                    // members; anything else or no entry sets 0 and no members.
                    if (memberData != null && memberData.isJsonArray) {
                        val members = gson.fromJson<List<Member>>(
                            memberData.asJsonArray,
                            object : TypeToken<List<Member>>() {}.type
                        )
                        room.copy(memberCount = members.size, members = members)
                    } else if (memberData != null && memberData.isJsonObject) {
                        val memberCount = memberData.asJsonObject.get("count")?.asInt ?: 0
                        room.copy(memberCount = memberCount, members = emptyList())
                    } else {
                        room.copy(memberCount = 0, members = emptyList())
                    }
                }
                _rooms.value = updated
                // Rooms that sent only a count add no one to the online list.
                _allOnlineUsers.value = updated.flatMap { it.members }

                // Update current room members
                _currentRoom.value?.let { roomId ->
                    val room = updated.find { it.id == roomId }
                    // If the current room is missing from the updated list, the member list is
                    // emptied.
                    _members.value = room?.members ?: emptyList()
                }

                // Update panic alerts and offline users
                json.getAsJsonArray("panic_alerts")?.let { arr ->
                    _panicAlerts.value = arr.map { it.asString }
                }
                // Each list is replaced only when its array is present; an absent array leaves the
                // previous values.
                json.getAsJsonArray("offline_users")?.let { arr ->
                    _offlineUsers.value = arr.map { it.asString }
                }
            }

            "joined" -> {
                // A joined message without a room is ignored as a whole, so owner fields and
                // members stay unchanged.
                _currentRoom.value = json.get("room")?.asString ?: return
                // Channel owner info
                _isChannelOwner.value = json.get("is_owner")?.asBoolean ?: false
                _channelOwner.value = json.get("owner")?.asString ?: ""
                json.getAsJsonArray("members")?.let {
                    // Without a members array, the previous room's members stay until the next
                    // presence.
                    _members.value = gson.fromJson(it, object : TypeToken<List<Member>>() {}.type)
                }
            }

            "member_joined", "leave" -> {
                // No state change
            }

            "invite" -> {
                // An invite without a room is ignored; missing name fields become empty strings.
                val room = json.get("room")?.asString ?: return
                _pendingInvite.value = Invite(
                    room = room,
                    roomName = json.get("room_name")?.asString ?: "",
                    from = json.get("from_username")?.asString ?: "",
                )
            }

            "ptt_state" -> {
                val deviceId = json.get("device_id")?.asString ?: return
                val talking = json.get("talking")?.asBoolean ?: false
                // Only members of the current room are updated; a device id that is not listed
                // changes nothing.
                _members.value = _members.value.map {
                    if (it.deviceId == deviceId) it.copy(isTalking = talking) else it
                }
            }

            "pin_required" -> {
                // If room is absent, this stores null, which hides the dialog.
                _pinRequired.value = json.get("room")?.asString
            }

            "room_created" -> {
                val roomObj = json.getAsJsonObject("room") ?: return
                val newRoom = gson.fromJson(roomObj, Room::class.java)
                // A room whose id is already known is not added again, since rooms_updated or
                // welcome may already have listed it.
                if (_rooms.value.none { it.id == newRoom.id }) {
                    _rooms.value = _rooms.value + newRoom
                }
            }

            // ── Admin messages ──────────────────────────────────────────
            "admin_status" -> {
                _isAdmin.value = json.get("is_admin")?.asBoolean ?: false
                _isSuperAdmin.value = json.get("is_super_admin")?.asBoolean ?: false
                // message is optional, and when it is absent the previous admin message stays. A
                // recovered_username replaces the saved name whatever it was, unlike welcome, and
                // no register is sent again.
                json.get("message")?.asString?.let { _adminMessage.value = it }
                // Auto-recover username from server if we have a mapping
                json.get("recovered_username")?.asString?.let { recovered ->
                    prefs.username = recovered
                    Log.i(TAG, "Username auto-recovered from server: $recovered")
                }
            }

            "admin_action_result" -> {
                val action = json.get("action")?.asString ?: ""
                val target = json.get("target")?.asString ?: ""
                val success = json.get("success")?.asBoolean ?: false
                if (success) {
                    // The action name is capitalised and put in the past tense. For example, action
                    // "kick" with target "alice" reads "Kicked alice successfully", and "ban" gives
                    // "Banned".
                    val past = when {
                        // The "e" test comes first. "promote" gives "promoted" and "unban" gives
                        // "unbanned", because "unban" ends with "ban". Any other action gets "ed".
                        action.endsWith("e") -> "${action}d"
                        action.endsWith("ban") -> "${action}ned"
                        else -> "${action}ed"
                    }
                    _adminMessage.value = "${past.replaceFirstChar { it.uppercase() }} $target successfully"
                } else {
                    // A failed "ban" of "bob" with no message reads "Failed to ban bob: Unknown
                    // error".
                    val errMsg = json.get("message")?.asString ?: "Unknown error"
                    _adminMessage.value = "Failed to $action $target: $errMsg"
                }
            }

            "kicked" -> {
                _kickedMessage.value = json.get("message")?.asString ?: "You have been kicked"
            }

            "banned" -> {
                _kickedMessage.value = json.get("message")?.asString ?: "You have been banned"
            }

            // ── Server confirmations ────────────────────────────────────
            "ban_confirmed", "unban_confirmed", "demote_confirmed", "promote_confirmed",
            "channel_block_confirmed", "pin_changed_confirmed", "channel_unblock_confirmed" -> {
                // username takes priority over room, and an empty subject is used when neither is
                // present.
                val subject = json.get("username")?.asString ?: json.get("room")?.asString ?: ""
                // The type is turned into the label. For example, type "pin_changed_confirmed"
                // with room "ops" gives "Pin changed confirmed: ops".
                _adminMessage.value = "${json.get("type")?.asString?.replace("_", " ")?.replaceFirstChar { it.uppercase() }}: " + subject
            }

            // ── Channel blocked/kicked ───────────────────────────────────
            "channel_blocked", "channel_kicked" -> {
                _kickedMessage.value = json.get("message")?.asString ?: "You have been removed from this channel"
            }

            // ── Channel pin changed/deleted messages ────────────────────
            "pin_changed" -> {
                _adminMessage.value = json.get("message")?.asString ?: "Channel PIN has been updated"
            }

            "channel_deleted" -> {
                // Only the local current room is switched; no join is sent here, and members and
                // messages are left as they are.
                val msg = json.get("message")?.asString ?: "Channel was deleted"
                // Reset to main_lobby
                _currentRoom.value = "main_lobby"
                _adminMessage.value = msg
            }

            // ── Adaptive PIN request notification ─────────────────────────
            "pin_request_notification" -> {
                // A notification without request_id is ignored, because grantPinRequest needs the
                // id to answer.
                val reqId = json.get("request_id")?.asString ?: return
                val name = json.get("requester_name")?.asString ?: "Unknown"
                val ip = json.get("requester_ip")?.asString ?: ""
                _pendingPinRequest.value = PinRequest(reqId, name, ip)
            }

            // ── Text messages ─────────────────────────────────────────────
            "text" -> {
                // A missing room gives an empty id, which is counted as unread under that key
                // unless the current room is also empty.
                val roomId = json.get("room")?.asString ?: ""
                val msg = ChatMessage(
                    id = json.get("message_id")?.asString ?: "",
                    roomId = roomId,
                    deviceId = json.get("device_id")?.asString ?: "",
                    username = json.get("username")?.asString ?: "",
                    message = json.get("message")?.asString ?: "",
                    timestamp = json.get("timestamp")?.asString ?: "",
                    mediaType = "text",
                )
                // Text for another room is not stored. Only its unread count grows, so that text
                // cannot be seen after joining the room, because joining clears the unsaved messages.
                if (roomId == _currentRoom.value) {
                    _messages.value = _messages.value + msg
                } else {
                    // Add to unread count for other rooms
                    val current = _unreadCounts.value.toMutableMap()
                    // For example, a room at 2 unread goes to 3; a room with no entry starts at 1.
                    // joinRoom removes the entry.
                    current[roomId] = (current[roomId] ?: 0) + 1
                    _unreadCounts.value = current
                }
            }

            // ── Media messages ────────────────────────────────────────────
            "media" -> {
                val roomId = json.get("room")?.asString ?: ""
                // The caption fills both message and caption. A missing media_type defaults to
                // "image", and mediaData stays null when data is absent.
                val msg = ChatMessage(
                    id = json.get("message_id")?.asString ?: "",
                    roomId = roomId,
                    deviceId = json.get("device_id")?.asString ?: "",
                    username = json.get("username")?.asString ?: "",
                    message = json.get("caption")?.asString ?: "",
                    timestamp = json.get("timestamp")?.asString ?: "",
                    mediaType = json.get("media_type")?.asString ?: "image",
                    mediaData = json.get("data")?.asString,
                    caption = json.get("caption")?.asString ?: "",
                )
                // Like text, media for another room only counts as unread.
                if (roomId == _currentRoom.value) {
                    _messages.value = _messages.value + msg
                } else {
                    // `to` binds looser than `+`, so this stores the old count plus one for
                    // roomId, the same result as the text branch.
                    _unreadCounts.value = _unreadCounts.value + (roomId to (_unreadCounts.value[roomId] ?: 0) + 1)
                }
            }

            // ── Panic alert ───────────────────────────────────────────────
            "panic_alert" -> {
                val username = json.get("username")?.asString ?: return
                // A username already present is not added twice; dismissal of entries is left to
                // presence messages.
                if (username !in _panicAlerts.value) {
                    _panicAlerts.value = _panicAlerts.value + username
                }
            }
        }
    }

    private fun parseRooms(json: JsonObject) {
        // Missing rooms leave the current list untouched. Otherwise the list is replaced,
        // including member data until the next presence.
        val roomsArr: JsonArray = json.getAsJsonArray("rooms") ?: return
        _rooms.value = gson.fromJson(roomsArr, object : TypeToken<List<Room>>() {}.type)
    }

    /**
     * Messages are emptied before the engine and socket are destroyed.
     */
    override fun onCleared() {
        _messages.value = emptyList() // Clear message data on destroy
        audioEngine.destroy()
        wsClient.destroy()
    }

    /**
     * Built from an invite message; room is the id passed to joinRoom on accept.
     */
    data class Invite(val room: String, val roomName: String, val from: String)

    /**
     * requestId is echoed back in pin_grant; name and ip are only for display.
     */
    data class PinRequest(val requestId: String, val name: String, val ip: String)

    companion object {
        /**
         * Log tag used when a username is recovered from admin_status.
         */
        private const val TAG = "IntercomVM"
    }
}
