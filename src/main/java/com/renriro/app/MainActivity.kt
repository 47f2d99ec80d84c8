/*
 * Runs the app's single activity. It asks for the microphone once per fresh launch, starts audio
 * whatever the answer, and tells the view model each time the activity is stopped or started
 * again. App picks one screen from three local values, checked in order: splashDone, then
 * setupDone, then the screen string. It collects the view model's flows into the parameters
 * MainScreen takes. After the chosen screen it may draw up to five dialogs over it: four driven by
 * view-model flows (invite, kick notice, admin notice, PIN request) and a member action dialog
 * driven by local state. SetupScreen writes the name and server into vm.prefs and marks setup
 * complete before it calls connect() and leaves setup.
 */
package com.renriro.app

import android.Manifest
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.renriro.app.ComposableSingletonsMainActivity as Lambdas
import com.renriro.app.data.ServerConfig
import com.renriro.app.network.WebSocketClient
import com.renriro.app.ui.screens.InviteScreen
import com.renriro.app.ui.screens.MainScreen
import com.renriro.app.ui.screens.NameChange
import com.renriro.app.ui.screens.RoomSelectorScreen
import com.renriro.app.ui.screens.SettingsScreen
import com.renriro.app.ui.screens.SplashScreen
import com.renriro.app.ui.theme.IntercomTheme
import com.renriro.app.viewmodel.IntercomViewModel

/**
 * The app's start: splash, then setup on the first run, else the main screen and the screens it
 * opens, with the dialogs that the view model's state raises over any of them.
 */
class MainActivity : ComponentActivity() {

    /**
     * The viewModels() delegate scopes this to the activity, so the same instance outlives
     * configuration changes such as rotation while onCreate runs again.
     */
    private val viewModel: IntercomViewModel by viewModels()

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity reaches STARTED; registering later would throw.
     */
    private val micPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        // Playback works without the microphone, so the engine starts whatever the answer.
        viewModel.startAudio()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // savedInstanceState is null only on a fresh start, so rotation or a restore does not ask
        // again. In this activity, startAudio is reached only through the permission callback
        // above.
        if (savedInstanceState == null) micPermission.launch(Manifest.permission.RECORD_AUDIO)
        setContent {
            IntercomTheme {
                Surface(Modifier.fillMaxSize()) { App(viewModel) }
            }
        }
    }

    /**
     * onStart and onStop pair up, so setInBackground(false) runs each time the activity becomes
     * visible. Each stop, including one during a configuration change, sets it back to true.
     */
    override fun onStart() {
        super.onStart()
        viewModel.setInBackground(false)
    }

    override fun onStop() {
        super.onStop()
        viewModel.setInBackground(true)
    }

    /**
     * Screens are chosen by checking splashDone, setupDone and screen in that order, so the splash
     * always comes first and setup blocks every other screen. Only "rooms", "settings" and
     * "invite" are matched; any other screen value falls through to the main screen.
     */
    @Composable
    private fun App(vm: IntercomViewModel) {
        // These use remember, not rememberSaveable, so they reset when the activity is recreated.
        // After a rotation the splash shows again and screen returns to "main".
        var splashDone by remember { mutableStateOf(false) }
        // Read from prefs only on first composition, so a later change to the preference is not
        // seen here. Leaving setup relies on SetupScreen calling onConnected.
        var setupDone by remember { mutableStateOf(vm.prefs.isSetupComplete) }
        var screen by remember { mutableStateOf("main") }
        // Holds the deviceId of the member whose action dialog is open, or null when no dialog is
        // open.
        var memberDialog by remember { mutableStateOf<String?>(null) }
        // Each collectAsState subscribes for as long as App is composed, and a new value
        // recomposes the readers.
        val rooms by vm.rooms.collectAsState()
        val currentRoom by vm.currentRoom.collectAsState()
        val members by vm.members.collectAsState()
        val allOnlineUsers by vm.allOnlineUsers.collectAsState()
        val pinRequired by vm.pinRequired.collectAsState()
        val mutedUsers by vm.mutedUsers.collectAsState()
        // Seeded once from the audio engine. After that, these two copies change only through the
        // onVoxEnabled and onVoxThreshold callbacks below, which set the local state and then call
        // the view model.
        var voxEnabled by remember { mutableStateOf(vm.audioEngine.isVoxEnabled) }
        var voxThreshold by remember { mutableFloatStateOf(vm.audioEngine.voxThreshold) }

        when {
            // Flipping splashDone when SplashScreen reports it is finished recomposes the when
            // into the next branch.
            !splashDone -> SplashScreen(onFinished = { splashDone = true })
            // SetupScreen calls onConnected from its Connect button, after the prefs are written
            // and connect() has started.
            !setupDone -> SetupScreen(vm, onConnected = { setupDone = true })
            // The selector gets two join paths: one without a PIN and one with the PIN typed in
            // its dialog. pinRequired tells it which room needs a PIN.
            screen == "rooms" -> RoomSelectorScreen(
                rooms = rooms,
                currentRoomId = currentRoom,
                pinRequiredForRoom = pinRequired,
                onRoomSelected = { vm.joinRoom(it) },
                onRoomSelectedWithPin = { room, pin -> vm.joinRoom(room, pin) },
                onCreateRoom = vm::createRoom,
                onDismissPin = vm::dismissPinDialog,
                onBack = { screen = "main" },
            )
            // Settings and invite screens only report back, and both return to "main".
            screen == "settings" -> SettingsScreen(onBack = { screen = "main" })
            // Host and port are read from prefs each time this branch is composed.
            screen == "invite" -> InviteScreen(vm.prefs.serverHost, vm.prefs.serverPort, onBack = { screen = "main" })
            else -> {
                // Keyed on Unit, so this runs each time the main branch enters composition. That
                // means the first show and every return from rooms, settings or invite. It
                // connects only when the state is DISCONNECTED and leaves every other state alone.
                LaunchedEffect(Unit) {
                    if (vm.connectionState.value == WebSocketClient.State.DISCONNECTED) vm.connect()
                }
                // Several flows are collected inline here, so they are subscribed only while the
                // main branch is composed.
                MainScreen(
                    rooms = rooms,
                    currentRoom = currentRoom,
                    messages = vm.messages.collectAsState().value,
                    members = members,
                    allOnlineUsers = allOnlineUsers,
                    myDeviceId = vm.myDeviceId.collectAsState().value,
                    pinRequired = pinRequired,
                    isTransmitting = vm.isTransmitting.collectAsState().value,
                    audioLevel = vm.audioLevel.collectAsState().value,
                    playbackLevel = vm.playbackLevel.collectAsState().value,
                    voxEnabled = voxEnabled,
                    voxThreshold = voxThreshold,
                    backgroundAudio = vm.backgroundAudio.collectAsState().value,
                    mutedUsers = mutedUsers,
                    isAdmin = vm.isAdmin.collectAsState().value,
                    isChannelOwner = vm.isChannelOwner.collectAsState().value,
                    panicAlerts = vm.panicAlerts.collectAsState().value,
                    offlineUsers = vm.offlineUsers.collectAsState().value,
                    unreadCounts = vm.unreadCounts.collectAsState().value,
                    onJoinRoom = vm::joinRoom,
                    onDismissPin = vm::dismissPinDialog,
                    onCreateRoom = vm::createRoom,
                    onSendText = vm::sendText,
                    onSendMedia = vm::sendMedia,
                    onToggleSave = vm::toggleSaveMessage,
                    onClearEphemeral = vm::clearEphemeralMessages,
                    onPttPressed = vm::setPttPressed,
                    onVoxEnabled = { voxEnabled = it; vm.setVoxEnabled(it) },
                    onUnban = vm::unbanUser,
                    onUnblock = vm::channelUnblockUser,
                    onChangePin = vm::changeChannelPin,
                    onDeleteChannel = vm::deleteChannel,
                    onPanicWipe = vm::sendPanicWipe,
                    onOpenRoomSelector = { screen = "rooms" },
                    onSettings = { screen = "settings" },
                    onVoxThreshold = { voxThreshold = it; vm.setVoxThreshold(it) },
                    onBackgroundAudioToggle = vm::setBackgroundAudio,
                    onMemberClick = { memberDialog = it },
                    onShare = { screen = "invite" },
                    onCloseApp = ::finish,
                )
            }
        }
        // This handler is composed after the chosen screen, so it is the most recently added
        // enabled back callback and takes back presses first. On main it is absent, and
        // MainScreen's own handler applies.
        if (screen != "main") BackHandler { screen = "main" }

        // Each dialog below is drawn while its flow holds a non-null value. Closing it is left to
        // the view-model method its buttons and dismiss request call.
        vm.pendingInvite.collectAsState().value?.let { invite ->
            AlertDialog(
                onDismissRequest = vm::dismissInvite,
                title = { Lambdas.channelInviteTitle(currentComposer, 0) },
                text = { Text("${invite.from} invites you to ${invite.roomName}") },
                confirmButton = { TextButton(onClick = vm::acceptInvite) { Lambdas.acceptInviteRow(this, currentComposer, 0) } },
                dismissButton = { TextButton(onClick = vm::dismissInvite) { Lambdas.dismissButtonLabel(currentComposer, 0) } },
            )
        }
        // Kick notice: the text is the message itself, and dismissing and OK call the same method.
        vm.kickedMessage.collectAsState().value?.let { message ->
            AlertDialog(
                onDismissRequest = vm::dismissKickedMessage,
                title = { Lambdas.removedTitle(currentComposer, 0) },
                text = { Text(message) },
                confirmButton = { TextButton(onClick = vm::dismissKickedMessage) { Lambdas.okButtonLabel(currentComposer, 0) } },
            )
        }
        // Admin results use the same layout as the kick notice, with a different title and dismiss
        // method.
        vm.adminMessage.collectAsState().value?.let { message ->
            AlertDialog(
                onDismissRequest = vm::dismissAdminMessage,
                title = { Lambdas.adminTitle(currentComposer, 0) },
                text = { Text(message) },
                confirmButton = { TextButton(onClick = vm::dismissAdminMessage) { Lambdas.okButtonLabel(currentComposer, 0) } },
            )
        }
        // Grant and Deny both call grantPinRequest with the same requestId and differ only in the
        // boolean. Tapping outside calls dismissPinRequest and sends neither answer.
        vm.pendingPinRequest.collectAsState().value?.let { request ->
            AlertDialog(
                onDismissRequest = vm::dismissPinRequest,
                title = { Lambdas.pinRequestTitle(currentComposer, 0) },
                text = { Text("${request.name} (${request.ip}) asks to join") },
                confirmButton = {
                    TextButton(onClick = { vm.grantPinRequest(request.requestId, true) }) { Lambdas.grantPinRow(this, currentComposer, 0) }
                },
                dismissButton = {
                    TextButton(onClick = { vm.grantPinRequest(request.requestId, false) }) { Lambdas.denyPinRow(this, currentComposer, 0) }
                },
            )
        }
        // Searches channel members first, then online users. find returns the first match, so a
        // user in both lists comes from members. If neither list holds the deviceId, return@let
        // draws nothing, but memberDialog keeps its value and the dialog returns if that device
        // reappears.
        memberDialog?.let { deviceId ->
            val member = (members + allOnlineUsers).find { it.deviceId == deviceId } ?: return@let
            // close is passed to every ActionRow, so each action also closes this dialog.
            val close = { memberDialog = null }
            AlertDialog(
                onDismissRequest = close,
                title = { Text(member.username) },
                text = {
                    Column(Modifier.verticalScroll(rememberScrollState())) {
                        if (deviceId in mutedUsers) Text("Muted")
                        // Invite is offered only when a current room exists, and it uses the room
                        // id as it was at composition.
                        currentRoom?.let { room -> ActionRow(close, Lambdas.inviteToChannelRow) { vm.sendInvite(deviceId, room) } }
                        ActionRow(close, Lambdas.muteUnmuteRow) { vm.toggleMuteUser(deviceId) }
                        // Role groups add up: admin adds kick and ban, super admin adds promote
                        // and demote, channel owner adds channel remove and block. A user with
                        // several roles sees every matching group.
                        if (vm.isAdmin.value) {
                            ActionRow(close, Lambdas.kickUserRow) { vm.kickUser(deviceId) }
                            // Ban and channel block pass both deviceId and username. Promote and
                            // demote pass only the username.
                            ActionRow(close, Lambdas.banUserRow) { vm.banUser(deviceId, member.username) }
                        }
                        if (vm.isSuperAdmin.value) {
                            ActionRow(close, Lambdas.promoteToAdminRow) { vm.promoteUser(member.username) }
                            ActionRow(close, Lambdas.demoteAdminRow) { vm.demoteUser(member.username) }
                        }
                        if (vm.isChannelOwner.value) {
                            ActionRow(close, Lambdas.removeFromChannelRow) { vm.channelKickUser(deviceId) }
                            ActionRow(close, Lambdas.blockFromChannelRow) { vm.channelBlockUser(deviceId, member.username) }
                        }
                    }
                },
                confirmButton = {},
            )
        }
    }

    /**
     * A full-width text button that runs action and then close, so the action runs before
     * memberDialog is cleared. row is called with the button's RowScope, the current composer and
     * 0.
     */
    @Composable
    private fun ActionRow(close: () -> Unit, row: Function3<RowScope, Composer?, Int, Unit>, action: () -> Unit) {
        TextButton(onClick = { action(); close() }, Modifier.fillMaxWidth()) { row(this, currentComposer, 0) }
    }

    /** The manual's "Getting Started": a name and the server, then Connect. */
    @Composable
    private fun SetupScreen(vm: IntercomViewModel, onConnected: () -> Unit) {
        // Kept as a MutableState object, not a delegated var, because NameChange takes the state
        // itself.
        val name = remember { mutableStateOf(vm.prefs.username) }
        // Starts from ServerConfig's defaults, not from the host and port already saved in prefs.
        var server by remember { mutableStateOf(ServerConfig()) }
        Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Welcome")
            OutlinedTextField(name.value, NameChange(name), label = { Text("Username") }, singleLine = true)
            // Trimmed on every keystroke, so a space cannot be typed into the host at all.
            OutlinedTextField(
                server.host, { server = server.copy(host = it.trim()) },
                label = { Text("Server host") }, singleLine = true,
            )
            // Port text keeps digits only, at most five, for example "12a34567" gives "1234567",
            // then "12345", which becomes 12345. An empty result makes toIntOrNull return null,
            // the port becomes 0, and the field then shows "0".
            OutlinedTextField(
                server.port.toString(), { server = server.copy(port = it.filter(Char::isDigit).take(5).toIntOrNull() ?: 0) },
                label = { Text("Server port") }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
            // Connect needs a non-blank name and host. On click, name, host and port are saved
            // first, the name trimmed, then isSetupComplete is set, then connect() is called, and
            // onConnected runs last.
            Button(
                onClick = {
                    vm.prefs.username = name.value.trim()
                    vm.prefs.serverHost = server.host
                    vm.prefs.serverPort = server.port
                    vm.prefs.isSetupComplete = true
                    vm.connect()
                    onConnected()
                },
                enabled = name.value.isNotBlank() && server.host.isNotBlank(),
            ) { Text("Connect") }
        }
    }
}
