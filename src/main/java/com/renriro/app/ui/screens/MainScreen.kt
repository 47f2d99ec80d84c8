/*
 * Draws the main screen as one composable with private sections. When no room or the lobby is
 * current it shows the channel list; otherwise it shows a Voice/Chat tab row over the chosen
 * content and a leave button. MainScreen holds only UI flags in remembered state: which dialogs
 * and panels are open, the typed PIN, and the title's tap count and time. It hands them to helpers
 * that flip them. Room, member and message data arrive as parameters, and every user action leaves
 * through a callback. Dialogs are composed after the Scaffold and show while their flag is set;
 * the PIN dialog shows while pinRequired is non-null.
 */
package com.renriro.app.ui.screens

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.renriro.app.data.ChatMessage
import com.renriro.app.data.Member
import com.renriro.app.data.Room
import com.renriro.app.ui.theme.cyan400
import com.renriro.app.ui.theme.green500
import com.renriro.app.ui.theme.onSurface
import com.renriro.app.ui.theme.onSurfaceDim
import com.renriro.app.ui.theme.red500
import com.renriro.app.ui.theme.surface0
import com.renriro.app.ui.theme.surface1
import com.renriro.app.ui.theme.surface2
import com.renriro.app.ui.theme.yellow400

/** The lobby's room id: a waiting area with the channel list and no talk or chat. */
private const val LOBBY = "main_lobby"

/** The picker's icon keys, in CreateRoomDialog's order; roomIcon turns each key into its vector. */
private val channelIcons = listOf(
    "campaign", "kitchen", "living", "bedroom", "garage", "computer", "security", "headset", "build",
    "work", "school", "sports", "music", "star", "flight", "forest", "science", "group",
).map { it to roomIcon(it) }

/**
 * The main screen: the lobby's channel list, or in a channel its voice and chat views, with the top
 * bar, the users panel and their dialogs. State comes from IntercomViewModel's flows as MainActivity
 * hands them in; every action is reported through a callback.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen(
    rooms: List<Room>,
    currentRoom: String?,
    messages: List<ChatMessage>,
    members: List<Member>,
    allOnlineUsers: List<Member>,
    myDeviceId: String,
    pinRequired: String?,
    isTransmitting: Boolean,
    audioLevel: Float,
    playbackLevel: Float,
    voxEnabled: Boolean,
    voxThreshold: Float,
    backgroundAudio: Boolean,
    mutedUsers: Set<String>,
    isAdmin: Boolean,
    isChannelOwner: Boolean,
    panicAlerts: List<String>,
    offlineUsers: List<String>,
    unreadCounts: Map<String, Int>,
    onJoinRoom: (roomId: String, pin: String?) -> Unit,
    onDismissPin: () -> Unit,
    onCreateRoom: (name: String, icon: String, pin: String?) -> Unit,
    onSendText: (String) -> Unit,
    onSendMedia: (mediaType: String, base64Data: String, caption: String) -> Unit,
    onToggleSave: (messageId: String) -> Unit,
    onClearEphemeral: () -> Unit,
    onPttPressed: (Boolean) -> Unit,
    onVoxEnabled: (Boolean) -> Unit,
    onUnban: (username: String) -> Unit,
    onUnblock: (username: String) -> Unit,
    onChangePin: (pin: String?) -> Unit,
    onDeleteChannel: () -> Unit,
    onPanicWipe: () -> Unit,
    onOpenRoomSelector: () -> Unit,
    onSettings: () -> Unit,
    onVoxThreshold: (Float) -> Unit = MainScreenOnFloat,
    onBackgroundAudioToggle: (Boolean) -> Unit = MainScreenOnBoolean,
    onMemberClick: (deviceId: String) -> Unit = MainScreenOnString,
    onShare: () -> Unit = MainScreenOnShare,
    onCloseApp: () -> Unit = MainScreenOnCloseApp,
) {
    // The context is needed only by PanicWipeAction in the panic confirm dialog.
    val context = LocalContext.current
    // Both null and LOBBY count as the lobby. Before any join, the channel list shows and the back
    // handler stays off.
    val isInLobby = currentRoom == null || currentRoom == LOBBY
    // Falls back to the raw room id when rooms has no match, and to "" when currentRoom is null.
    // For example, id "kitchen-2" not yet in rooms is shown as "kitchen-2".
    val roomName = rooms.find { it.id == currentRoom }?.name ?: currentRoom ?: ""

    // These use plain remember, so every flag resets when MainScreen leaves composition. That
    // happens when MainActivity switches to settings, rooms or invite and back.
    val showExitDialog = remember { mutableStateOf(false) }
    val showDeleteConfirm = remember { mutableStateOf(false) }
    val showPanicConfirm = remember { mutableStateOf(false) }
    val showUsersPanel = remember { mutableStateOf(false) }
    val showActionMenu = remember { mutableStateOf(false) }
    val showCreateDialog = remember { mutableStateOf(false) }
    val hasPanicUnseen = remember { mutableStateOf(false) }
    val showChat = remember { mutableStateOf(false) }
    // Shared by the PIN dialog's input, confirm and dismiss actions, so all three see the same
    // typed text.
    val pinText = remember { mutableStateOf("") }
    // These two back the title's tap counter. They are handed to PanicTapAction with
    // showPanicConfirm, so the count and last tap time survive recomposition between taps.
    val lastPanicTap = remember { mutableLongStateOf(0L) }
    val panicTapCount = remember { mutableIntStateOf(0) }
    // A remembered lambda, so the same instance reaches BackHandler and the back button on every
    // recomposition.
    val openExitDialog = remember { { showExitDialog.value = true } }

    // A panic alert list that grows flashes the users icon until the panel is opened.
    var seenPanicAlerts by remember { mutableIntStateOf(0) }
    // Keyed on size, so it reruns only when the count changes. A shrink lowers seenPanicAlerts
    // without raising the flag: 2 → 3 sets it, 3 → 0 does not, and a later 0 → 1 sets it again.
    LaunchedEffect(panicAlerts.size) {
        if (panicAlerts.size > seenPanicAlerts) hasPanicUnseen.value = true
        seenPanicAlerts = panicAlerts.size
    }

    // In a channel, system back asks where to go instead of leaving the app.
    BackHandler(enabled = !isInLobby, onBack = openExitDialog)

    // The room name in the title is the tap target for the panic counter. The navigation back
    // button appears only inside a channel.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    val panicTap = PanicTapAction(lastPanicTap, panicTapCount, showPanicConfirm)
                    Text(roomName, Modifier.clickable(onClick = panicTap), fontWeight = FontWeight.Bold)
                },
                navigationIcon = { if (!isInLobby) BackButtonContent(openExitDialog).Content() },
                actions = {
                    TopAppBarContent(
                        onBackgroundAudioToggle, backgroundAudio, onSettings, showActionMenu,
                        { showCreateDialog.value = true }, onShare, isChannelOwner, isInLobby,
                        showDeleteConfirm, hasPanicUnseen, showUsersPanel,
                    )(this)
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = surface0, titleContentColor = onSurface),
            )
        },
        containerColor = surface0,
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(pad)) {
            // The lobby shows only the channel list. A channel shows tabs, content and the leave
            // button.
            if (isInLobby) {
                LobbyContent(rooms, unreadCounts, showCreateDialog, onJoinRoom)
            } else {
                // Tab index 0 is Voice and index 1 is Chat. Each tab's click action is built
                // around showChat.
                TabRow(selectedTabIndex = if (showChat.value) 1 else 0, containerColor = surface1, contentColor = cyan400) {
                    Tab(selected = !showChat.value, onClick = ShowChatFalseAction(showChat), text = { VoiceText() }, icon = { MicIcon() })
                    Tab(selected = showChat.value, onClick = ShowChatTrueAction(showChat), text = { Text("Chat") }, icon = { ChatIcon() })
                }
                // weight(1f) gives the content all the height left between the tabs and the leave
                // button.
                Box(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 16.dp)) {
                    // showChat has no key on the room, so a newly joined channel opens on
                    // whichever tab was last selected while MainScreen stayed composed.
                    if (showChat.value) {
                        ChatContent(messages, onToggleSave, onSendText, onSendMedia)
                    } else {
                        VoiceContent(
                            members, isTransmitting, audioLevel, playbackLevel, voxEnabled, voxThreshold,
                            onPttPressed, onVoxEnabled, onVoxThreshold,
                        )
                    }
                }
                // One click joins LOBBY with a null PIN and then calls onClearEphemeral, in that
                // order.
                Button(
                    onClick = { onJoinRoom(LOBBY, null); onClearEphemeral() },
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = surface2, contentColor = onSurface),
                ) { LeaveChannelButtonContent() }
            }
        }
    }

    // ownsChannel is false in the lobby even for an owner, so the unblock and PIN fields show only
    // inside a channel.
    if (showUsersPanel.value) {
        UsersPanel(
            members, allOnlineUsers, myDeviceId, mutedUsers, panicAlerts, offlineUsers, isAdmin,
            isChannelOwner && !isInLobby, showUsersPanel, onMemberClick, onUnban, onUnblock, onChangePin,
        )
    }

    // onDismiss only clears the flag; the dialog's own Create button calls it after reporting.
    if (showCreateDialog.value) {
        CreateChannelDialog(onDismiss = { showCreateDialog.value = false }, onCreateRoom = onCreateRoom)
    }

    // Driven by the parameter, not by local state: the dialog stays while the view model reports a
    // room that needs a PIN. pinRequired is passed to PinConfirmAction as the room for onJoinRoom.
    if (pinRequired != null) {
        // Join is enabled only when pinText is non-empty. PinInputFilter receives pinText and
        // decides which input is kept.
        AlertDialog(
            onDismissRequest = PinDismissAction(onDismissPin, pinText),
            confirmButton = {
                Button(
                    onClick = PinConfirmAction({ r, p -> onJoinRoom(r, p) }, pinRequired, pinText),
                    enabled = pinText.value.isNotEmpty(),
                    colors = ButtonDefaults.buttonColors(containerColor = cyan400),
                ) { Text("Join") }
            },
            dismissButton = { TextButton(onClick = PinDismissAction(onDismissPin, pinText)) { Text("Cancel") } },
            title = { Text("Channel PIN Required") },
            text = {
                OutlinedTextField(
                    value = pinText.value,
                    onValueChange = PinInputFilter(pinText),
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    label = { Text("PIN") },
                    singleLine = true,
                )
            },
            containerColor = surface1,
        )
    }

    // Confirmation for deleting the current channel. Delete's action gets onDeleteChannel and the
    // flag, and Cancel or tapping outside only closes the dialog.
    if (showDeleteConfirm.value) {
        AlertDialog(
            onDismissRequest = CloseDeleteConfirmAction(showDeleteConfirm),
            confirmButton = {
                TextButton(onClick = DeleteChannelConfirmAction(onDeleteChannel, showDeleteConfirm)) {
                    // The icon, a 6 dp gap and the red label sit in the TextButton's row.
                    DeleteForeverIcon()
                    Spacer(Modifier.width(6.dp))
                    Text("Delete", color = red500)
                }
            },
            dismissButton = { TextButton(onClick = CloseDeleteConfirmAction(showDeleteConfirm)) { Text("Cancel") } },
            icon = { WarningIcon() },
            title = { DeleteChannelText() },
            text = { Text("Delete \"$roomName\" for everyone? This cannot be undone.", color = onSurfaceDim) },
            containerColor = surface1,
        )
    }

    // Opened by the title tap action. Wipe hands onPanicWipe and the context to PanicWipeAction,
    // and Cancel or tapping outside only closes the dialog.
    if (showPanicConfirm.value) {
        AlertDialog(
            onDismissRequest = ClosePanicConfirmAction(showPanicConfirm),
            confirmButton = {
                Button(
                    onClick = PanicWipeAction(onPanicWipe, context),
                    colors = ButtonDefaults.buttonColors(containerColor = red500),
                ) { Text("Wipe") }
            },
            dismissButton = { TextButton(onClick = ClosePanicConfirmAction(showPanicConfirm)) { Text("Cancel") } },
            icon = { WarningIcon() },
            title = { Text("Panic Wipe") },
            text = { Text("Alert the server and wipe all data from this device?", color = onSurfaceDim) },
            containerColor = surface1,
        )
    }

    // Both ways out sit in the confirm slot, each built with the flag: back to the channel list,
    // or close the app. Stay only closes the dialog.
    if (showExitDialog.value) {
        AlertDialog(
            onDismissRequest = CloseExitDialogAction(showExitDialog),
            confirmButton = {
                TextButton(onClick = ExitDialogRoomSelectAction(onOpenRoomSelector, showExitDialog)) { Text("Channel list") }
                TextButton(onClick = ExitDialogCloseAppAction(onCloseApp, showExitDialog)) { Text("Close app", color = red500) }
            },
            dismissButton = { TextButton(onClick = CloseExitDialogAction(showExitDialog)) { Text("Stay") } },
            title = { Text("Leave \"$roomName\"?") },
            containerColor = surface1,
        )
    }
}

/** The lobby: a header with the add button, then one card per channel with its counts and Join. */
@Composable
private fun LobbyContent(
    rooms: List<Room>, unreadCounts: Map<String, Int>, showCreateDialog: MutableState<Boolean>,
    onJoinRoom: (String, String?) -> Unit,
) {
    // The lobby room is dropped, so it is never listed as a joinable channel.
    val channels = rooms.filter { it.id != LOBBY }
    Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp, top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("Channels", Modifier.weight(1f), color = onSurface, fontWeight = FontWeight.Bold, fontSize = 18.sp)
        // AddRoomAction holds showCreateDialog, and its Content is drawn in the header row's
        // scope.
        with(AddRoomAction(showCreateDialog)) { Content() }
    }
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Items are indexed into channels. The key selector returns the room id, so an item keeps
        // its state when the list reorders, and the content type selector returns null for every
        // item. Join always passes a null PIN.
        items(
            channels.size,
            key = LobbyChannelListItemKey({ it.id }, channels),
            contentType = LobbyChannelListItemContentType({ null }, channels),
        ) { index ->
            LobbyChannelListItemContent(channels, unreadCounts, { onJoinRoom(it.id, null) })(this, index)
        }
    }
}

/** Voice: the hold-to-talk button, the levels, VOX and the members with who is talking. */
@Composable
private fun VoiceContent(
    members: List<Member>, isTransmitting: Boolean, audioLevel: Float, playbackLevel: Float,
    voxEnabled: Boolean, voxThreshold: Float, onPttPressed: (Boolean) -> Unit,
    onVoxEnabled: (Boolean) -> Unit, onVoxThreshold: (Float) -> Unit,
) {
    // The gesture detector outlives recompositions; it reads the latest callback.
    val ptt by rememberUpdatedState(onPttPressed)
    // The column scrolls, so the 180 dp button, meters and member list still fit on short screens.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(vertical = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // pointerInput is keyed on Unit, so the detector starts once. onPress sends ptt(true) on
        // touch-down. The finally sends ptt(false) when the finger lifts, when tryAwaitRelease
        // returns false on cancel, or when the coroutine is cancelled, so a press always ends with
        // a release. The "ptt" tag lets UI tests find the button.
        Box(
            Modifier.size(180.dp).clip(CircleShape).background(if (isTransmitting) red500 else cyan400)
                .testTag("ptt")
                .pointerInput(Unit) {
                    detectTapGestures(onPress = {
                        ptt(true)
                        try { tryAwaitRelease() } finally { ptt(false) }
                    })
                },
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(Icons.Default.Mic, null, Modifier.size(56.dp), tint = surface0)
                // The label and the button color both follow isTransmitting, which comes from the
                // view model, not from the press itself.
                Text(if (isTransmitting) "Transmitting" else "Hold to Talk", color = surface0, fontWeight = FontWeight.Bold)
            }
        }
        Spacer(Modifier.height(20.dp))
        Text("Mic", Modifier.fillMaxWidth(), color = onSurfaceDim, fontSize = 12.sp)
        // Mic level and playback level each fill a full-width bar, read through a lambda on each
        // draw.
        LinearProgressIndicator(progress = { audioLevel }, Modifier.fillMaxWidth(), color = green500, trackColor = surface2)
        Spacer(Modifier.height(8.dp))
        Text("Playback", Modifier.fillMaxWidth(), color = onSurfaceDim, fontSize = 12.sp)
        LinearProgressIndicator(progress = { playbackLevel }, Modifier.fillMaxWidth(), color = cyan400, trackColor = surface2)
        Spacer(Modifier.height(12.dp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("VOX", Modifier.weight(1f), color = onSurface, fontWeight = FontWeight.Medium)
            // onVoxEnabled is passed straight through, and the "vox" tag is for UI tests.
            Switch(checked = voxEnabled, onCheckedChange = onVoxEnabled, modifier = Modifier.testTag("vox"))
        }
        Text("Threshold", Modifier.fillMaxWidth(), color = onSurfaceDim, fontSize = 12.sp)
        // The range is 0.01 to 0.3. onValueChange fires on every drag step, and each step reaches
        // onVoxThreshold.
        Slider(value = voxThreshold, onValueChange = onVoxThreshold, valueRange = 0.01f..0.3f)
        Spacer(Modifier.height(12.dp))
        // The count is of the members passed in, which can include this device.
        Text("Members (${members.size})", Modifier.fillMaxWidth(), color = cyan400, fontWeight = FontWeight.Bold)
        members.forEach { member ->
            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(member.username, Modifier.weight(1f), color = onSurface)
                // The talking icon follows member.isTalking and has a content description for
                // screen readers.
                if (member.isTalking) Icon(Icons.Default.GraphicEq, "Talking", tint = green500)
            }
        }
    }
}

/** Chat: the messages with save toggles, then a pending image row and the input row. */
@Composable
private fun ChatContent(
    messages: List<ChatMessage>, onToggleSave: (String) -> Unit, onSendText: (String) -> Unit,
    onSendMedia: (String, String, String) -> Unit,
) {
    val context = LocalContext.current
    var text by remember { mutableStateOf("") }
    // Holds the picked image's bytes as one line of Base64 (NO_WRAP), or null when nothing is
    // pending.
    var pendingImage by remember { mutableStateOf<String?>(null) }
    // A null uri, when the picker was cancelled, leaves pendingImage unchanged. A null stream or a
    // read error makes getOrNull return null, which clears it.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            pendingImage = runCatching {
                // Reads the whole file into memory before it is encoded.
                context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            }.getOrNull()?.let { Base64.encodeToString(it, Base64.NO_WRAP) }
        }
    }
    // The newest message stays in view.
    val listState = rememberLazyListState()
    // Keyed on size, so any change in count, up or down, jumps to the last item. An edit that
    // keeps the count does not scroll.
    LaunchedEffect(messages.size) { if (messages.isNotEmpty()) listState.scrollToItem(messages.lastIndex) }
    Column(Modifier.fillMaxSize()) {
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), listState, verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Items have no key, so a card is matched by its position in the list.
            items(messages) { message -> MessageItem(message, onToggleSave) }
        }
        // The pending image row offers a clear button that drops the image but keeps the typed
        // text.
        if (pendingImage != null) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Image selected", Modifier.weight(1f), color = onSurfaceDim, fontSize = 12.sp)
                IconButton(onClick = { pendingImage = null }) { CloseIcon() }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { pickImage.launch("image/*") }) { ImageIcon() }
            OutlinedTextField(text, { text = it }, Modifier.weight(1f), label = { Text("Message") }, singleLine = true)
            // An image wins over text: with pendingImage set, the typed text goes as its caption,
            // even when blank. Without an image, blank text sends nothing. Both fields are cleared
            // on every click.
            IconButton(onClick = {
                val image = pendingImage
                if (image != null) onSendMedia("image", image, text) else if (text.isNotBlank()) onSendText(text)
                text = ""
                pendingImage = null
            }) { Icon(Icons.AutoMirrored.Filled.Send, "Send", tint = cyan400) }
        }
    }
}

/** One message: sender, text or image with caption, time, and the save toggle. */
@Composable
private fun MessageItem(message: ChatMessage, onToggleSave: (String) -> Unit) {
    Card(colors = CardDefaults.cardColors(containerColor = surface1)) {
        Row(Modifier.fillMaxWidth().padding(12.dp)) {
            Column(Modifier.weight(1f)) {
                Text(message.username, color = cyan400, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                // Only the exact mediaType "image" takes this branch. Anything else shows
                // message.message.
                if (message.mediaType == "image") {
                    // Remembered per mediaData, so decoding is not repeated on recomposition.
                    // DEFAULT decoding also accepts the NO_WRAP text that ChatContent produces.
                    // Bad Base64 throws and becomes null, and bytes BitmapFactory cannot decode
                    // also give null.
                    val bitmap = remember(message.mediaData) {
                        runCatching {
                            val bytes = Base64.decode(message.mediaData, Base64.DEFAULT)
                            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
                        }.getOrNull()
                    }
                    // With no bitmap, only the caption and the time show.
                    if (bitmap != null) {
                        // Full width but capped at 240 dp high.
                        Image(bitmap, "Image from ${message.username}", Modifier.fillMaxWidth().heightIn(max = 240.dp))
                    }
                    if (message.caption.isNotBlank()) Text(message.caption, color = onSurface)
                } else {
                    Text(message.message, color = onSurface)
                }
                Text(message.timestamp, color = onSurfaceDim, fontSize = 11.sp)
            }
            // Reports only the message id. The icon, its label and its tint all follow isSaved.
            IconButton(onClick = { onToggleSave(message.id) }) {
                Icon(
                    if (message.isSaved) Icons.Default.Bookmark else Icons.Default.BookmarkBorder,
                    if (message.isSaved) "Unsave" else "Save",
                    tint = if (message.isSaved) yellow400 else onSurfaceDim,
                )
            }
        }
    }
}

/** Members, other online users, panic alerts, offline users, and the moderation fields. */
@Composable
private fun UsersPanel(
    members: List<Member>, allOnlineUsers: List<Member>, myDeviceId: String,
    mutedUsers: Set<String>, panicAlerts: List<String>, offlineUsers: List<String>,
    isAdmin: Boolean, ownsChannel: Boolean, showUsersPanel: MutableState<Boolean>,
    onMemberClick: (String) -> Unit, onUnban: (String) -> Unit, onUnblock: (String) -> Unit,
    onChangePin: (String?) -> Unit,
) {
    // These fields reset whenever the panel closes, because the panel then leaves composition.
    var unbanName by remember { mutableStateOf("") }
    var unblockName by remember { mutableStateOf("") }
    var newPin by remember { mutableStateOf("") }
    // Online users not in this channel, one per deviceId. For example, online [A, C, C] with
    // members [A, B] gives [C].
    val others = allOnlineUsers.filter { user -> members.none { it.deviceId == user.deviceId } }.distinctBy { it.deviceId }
    val userRow: @Composable (Member) -> Unit = { member ->
        Row(
            Modifier.fillMaxWidth().clickable(onClick = MemberClickAction(member, myDeviceId, onMemberClick)).padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // " (you)" marks the row whose deviceId equals myDeviceId.
            Text(member.username + if (member.deviceId == myDeviceId) " (you)" else "", color = onSurface)
            if (member.deviceId in mutedUsers) Text(" (muted)", color = onSurfaceDim, fontSize = 12.sp)
            Spacer(Modifier.weight(1f))
            if (member.isTalking) Icon(Icons.Default.GraphicEq, "Talking", tint = green500)
        }
    }
    AlertDialog(
        onDismissRequest = CloseUsersPanelAction(showUsersPanel),
        confirmButton = { TextButton(onClick = CloseUsersPanelAction(showUsersPanel)) { Text("Close") } },
        title = { Text("Users") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // The "In this channel" heading always shows, even with no members. The other
                // sections show only when their list is non-empty.
                Text("In this channel", color = cyan400, fontWeight = FontWeight.Bold)
                members.forEach { userRow(it) }
                if (others.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    Text("Online", color = cyan400, fontWeight = FontWeight.Bold)
                    others.forEach { userRow(it) }
                }
                if (panicAlerts.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    Text("Panic alerts", color = red500, fontWeight = FontWeight.Bold)
                    panicAlerts.forEach { name ->
                        Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                            WarningIcon()
                            Spacer(Modifier.width(8.dp))
                            Text(name, color = red500)
                        }
                    }
                }
                if (offlineUsers.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    Text("Offline", color = onSurfaceDim, fontWeight = FontWeight.Bold)
                    offlineUsers.forEach { Text(it, Modifier.padding(vertical = 4.dp), color = onSurfaceDim) }
                }
                if (isAdmin) {
                    Spacer(Modifier.height(12.dp))
                    OutlinedTextField(unbanName, { unbanName = it }, label = { Text("Username to unban") }, singleLine = true)
                    // The name is trimmed when sent. The button is disabled while the field is
                    // blank, and the field is cleared after the click.
                    Button(onClick = { onUnban(unbanName.trim()); unbanName = "" }, enabled = unbanName.isNotBlank()) { Text("Unban") }
                }
                if (ownsChannel) {
                    Spacer(Modifier.height(12.dp))
                    OutlinedTextField(unblockName, { unblockName = it }, label = { Text("Username to unblock") }, singleLine = true)
                    // Unblock works like unban: a trimmed name, disabled while blank, cleared
                    // after the click.
                    Button(onClick = { onUnblock(unblockName.trim()); unblockName = "" }, enabled = unblockName.isNotBlank()) { Text("Unblock") }
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        newPin, { newPin = it }, label = { Text("New PIN (empty removes)") }, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    )
                    // ifEmpty maps "" to null, so an empty field reports null. Any other text is
                    // passed unchanged, and the button is always enabled.
                    Button(onClick = { onChangePin(newPin.ifEmpty { null }); newPin = "" }) { Text("Change PIN") }
                }
            }
        },
        containerColor = surface1,
    )
}

/** Name, icon (through the picker) and optional PIN; Create reports and closes. */
@Composable
private fun CreateChannelDialog(onDismiss: () -> Unit, onCreateRoom: (String, String, String?) -> Unit) {
    val name = remember { mutableStateOf("") }
    // Starts at "campaign", the first key in channelIcons.
    val selectedIcon = remember { mutableStateOf("campaign") }
    val hasPin = remember { mutableStateOf(false) }
    val pin = remember { mutableStateOf("") }
    val showIconPicker = remember { mutableStateOf(false) }

    // The picker is a separate Dialog. IconPickerColumn gets the icon list, the selected key and
    // the flag that shows the picker.
    if (showIconPicker.value) {
        Dialog(onDismissRequest = { showIconPicker.value = false }) {
            Card(shape = RoundedCornerShape(20.dp), colors = CardDefaults.cardColors(containerColor = surface1)) {
                Column { IconPickerColumn(channelIcons, selectedIcon, showIconPicker) }
            }
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = { CreateRoomClick(onCreateRoom, name, selectedIcon, hasPin, pin)(); onDismiss() },
                enabled = name.value.isNotBlank() && (!hasPin.value || pin.value.isNotEmpty()),
                colors = ButtonDefaults.buttonColors(containerColor = cyan400),
            ) { Text("Create") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Create Channel") },
        text = {
            Column {
                OutlinedTextField(
                    value = name.value,
                    onValueChange = NameChange(name),
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Channel Name") },
                    singleLine = true,
                )
                Spacer(Modifier.height(12.dp))
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(surface2)
                        .clickable(onClick = OpenIconPicker(showIconPicker)).padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The preview icon comes from roomIcon using the selected key.
                    Icon(roomIcon(selectedIcon.value), null, Modifier.size(22.dp), tint = cyan400)
                    Spacer(Modifier.width(12.dp))
                    Text("Icon: ${selectedIcon.value}", fontWeight = FontWeight.Medium)
                }
                Spacer(Modifier.height(12.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Require PIN", Modifier.weight(1f), fontSize = 14.sp)
                    // HasPinChange is given hasPin. The PIN field below shows only while the
                    // switch is on.
                    Switch(checked = hasPin.value, onCheckedChange = HasPinChange(hasPin))
                }
                if (hasPin.value) {
                    // CreateRoomDialogPinFilter decides which characters are kept. The
                    // NumberPassword keyboard is only a hint to the input method.
                    OutlinedTextField(
                        value = pin.value,
                        onValueChange = CreateRoomDialogPinFilter(pin),
                        modifier = Modifier.fillMaxWidth(),
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        label = { Text("PIN") },
                        singleLine = true,
                    )
                }
            }
        },
        containerColor = surface1,
    )
}
