/*
 * Renders the channel list for picking, joining or creating rooms as a stateless screen whose
 * caller owns the room list, the current room and which room is awaiting a PIN. RoomSelectorScreen
 * draws a LazyColumn of cards that each report a tap through onRoomSelected, and it lays two
 * dialogs over the list: a PIN prompt shown whenever pinRequiredForRoom is non-null, and
 * CreateRoomDialog shown while its local flag is set. roomIcon and CreateRoomDialog's iconOptions
 * share the same string keys, so an icon key chosen when creating a channel turns back into the
 * same vector when the list is drawn. The only state kept here is transient text input and dialog
 * visibility.
 */
package com.renriro.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Bed
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Flight
import androidx.compose.material.icons.filled.Forest
import androidx.compose.material.icons.filled.Garage
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Headset
import androidx.compose.material.icons.filled.Kitchen
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MeetingRoom
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Science
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Weekend
import androidx.compose.material.icons.filled.Work
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.renriro.app.data.Room
import com.renriro.app.ui.theme.cyan400
import com.renriro.app.ui.theme.onSurface
import com.renriro.app.ui.theme.onSurfaceDim
import com.renriro.app.ui.theme.surface0
import com.renriro.app.ui.theme.surface1
import com.renriro.app.ui.theme.surface2
import com.renriro.app.ui.theme.yellow400

/**
 * Maps a stored icon key to a Material vector, and any key not listed falls back to MeetingRoom,
 * so a room stored with key "garden" still gets an icon. The keys here must stay in step with
 * iconOptions in CreateRoomDialog, or a channel created with a newly offered icon would be drawn
 * with the fallback in the list.
 */
internal fun roomIcon(icon: String): ImageVector = when (icon) {
    "campaign" -> Icons.Default.Campaign
    "kitchen" -> Icons.Default.Kitchen
    "living" -> Icons.Default.Weekend
    "bedroom" -> Icons.Default.Bed
    "garage" -> Icons.Default.Garage
    "computer" -> Icons.Default.Computer
    "school" -> Icons.Default.School
    "work" -> Icons.Default.Work
    "flight" -> Icons.Default.Flight
    "sports" -> Icons.Default.SportsEsports
    "music" -> Icons.Default.MusicNote
    "headset" -> Icons.Default.Headset
    "security" -> Icons.Default.Security
    "build" -> Icons.Default.Build
    "star" -> Icons.Default.Star
    "group" -> Icons.Default.Groups
    "forest" -> Icons.Default.Forest
    "science" -> Icons.Default.Science
    else -> Icons.Default.MeetingRoom
}

/**
 * The PIN flow runs through the caller. A card tap always calls onRoomSelected, even for
 * PIN-protected rooms, and the prompt appears only when the caller answers by passing that room's
 * id as pinRequiredForRoom. Join then hands back the id and the typed PIN, and Cancel or an
 * outside dismissal calls onDismissPin so the caller can clear it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RoomSelectorScreen(
    rooms: List<Room>,
    currentRoomId: String?,
    pinRequiredForRoom: String?,
    onRoomSelected: (String) -> Unit,
    onRoomSelectedWithPin: (roomId: String, pin: String) -> Unit,
    onCreateRoom: (name: String, icon: String, pin: String?) -> Unit,
    onDismissPin: () -> Unit,
    onBack: () -> Unit
) {
    // This flag is local only, and a created channel is reported upward through onCreateRoom, so
    // the new room appears only once the caller adds it to rooms.
    var showCreateDialog by remember { mutableStateOf(false) }
    // Holds the prompt's PIN text and is cleared on every exit path (Join, Cancel, outside
    // dismissal), so the next locked room opens with an empty field rather than the previous
    // entry.
    var pinText by remember { mutableStateOf("") }

    // PIN dialog
    if (pinRequiredForRoom != null) {
        // Join stays disabled while the field is empty or holds only spaces, so "  " cannot be
        // submitted. Any other text is passed through as typed, and the caller decides whether it
        // matches.
        AlertDialog(
            onDismissRequest = { onDismissPin(); pinText = "" },
            confirmButton = {
                Button(
                    onClick = {
                        onRoomSelectedWithPin(pinRequiredForRoom, pinText)
                        pinText = ""
                    },
                    enabled = pinText.isNotBlank(),
                    colors = ButtonDefaults.buttonColors(containerColor = cyan400)
                ) { Text("Join") }
            },
            dismissButton = {
                TextButton(onClick = { onDismissPin(); pinText = "" }) { Text("Cancel") }
            },
            icon = { Icon(Icons.Default.Lock, null, tint = yellow400) },
            title = { Text("Channel PIN Required") },
            text = {
                Column {
                    Text("Enter the PIN to join this channel", color = onSurfaceDim)
                    Spacer(Modifier.height(12.dp))
                    // The NumberPassword keyboard type brings up a numeric keypad, and
                    // PasswordVisualTransformation masks each character as it is entered.
                    OutlinedTextField(
                        value = pinText,
                        onValueChange = { pinText = it },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        label = { Text("PIN") },
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = cyan400, cursorColor = cyan400)
                    )
                }
            },
            containerColor = surface1
        )
    }

    // Create room dialog
    if (showCreateDialog) {
        // CreateRoomDialog keeps its own remembered fields, so clearing showCreateDialog removes
        // it from composition and discards them, and each opening starts blank with the "campaign"
        // icon. Both Cancel and a successful create close it, and onCreateRoom runs before the
        // flag is cleared.
        CreateRoomDialog(
            onDismiss = { showCreateDialog = false },
            onCreate = { name, icon, pin ->
                onCreateRoom(name, icon, pin)
                showCreateDialog = false
            }
        )
    }

    // Both dialogs are emitted before the Scaffold but open in their own windows, so they float
    // above the list whatever the call order.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Channels") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, "Back") }
                },
                actions = {
                    IconButton(onClick = { showCreateDialog = true }) {
                        // The add action only raises the local flag, and nothing is reported until
                        // the dialog's Create button is pressed.
                        Icon(Icons.Default.Add, "Create channel", tint = cyan400)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = surface0,
                    titleContentColor = onSurface
                )
            )
        },
        containerColor = surface0
    ) { pad ->
        LazyColumn(
            modifier = Modifier.padding(pad),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Keying items by room id keeps each card tied to its room when the list reorders, so
            // ids must be unique, because LazyColumn throws on a duplicate key.
            items(rooms, key = { it.id }) { room ->
                val isCurrent = room.id == currentRoomId
                // isCurrent drives four cues at once: a tinted card, a tinted icon circle, a bold
                // name and a check mark. With currentRoomId null, no card is highlighted.
                Card(
                    onClick = { onRoomSelected(room.id) },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = if (isCurrent) {
                            // The highlight is the accent color at 12% alpha, a lighter wash than
                            // the 20% alpha used for the icon circle inside the same card.
                            cyan400.copy(alpha = 0.12f)
                        } else {
                            surface1
                        }
                    )
                ) {
                    // weight(1f) on the name column takes all the width left after the fixed 42dp
                    // icon and the 12dp gap, which pushes the lock and check icons to the right
                    // edge.
                    Row(
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Icon
                        Box(
                            modifier = Modifier
                                .size(42.dp)
                                .clip(CircleShape)
                                .background(
                                    if (isCurrent) cyan400.copy(alpha = 0.2f) else surface2
                                ),
                            contentAlignment = Alignment.Center
                        ) {
                            // The room name doubles as the icon's content description, so screen
                            // readers announce the channel rather than its icon key.
                            Icon(
                                roomIcon(room.icon),
                                room.name,
                                modifier = Modifier.size(22.dp),
                                tint = if (isCurrent) cyan400 else onSurfaceDim
                            )
                        }

                        Spacer(Modifier.width(12.dp))

                        // Name
                        Column(Modifier.weight(1f)) {
                            Text(
                                room.name,
                                style = TextStyle(
                                    fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Medium,
                                    fontSize = 16.sp
                                )
                            )
                            // hasPin only marks the card with a subtitle and a lock icon,
                            // while the prompt itself depends solely on pinRequiredForRoom.
                            if (room.hasPin) {
                                Text(
                                    "PIN protected",
                                    style = TextStyle(
                                        fontSize = 11.sp,
                                        color = yellow400
                                    )
                                )
                            }
                        }

                        // PIN lock
                        if (room.hasPin) {
                            // When a room is both locked and current, the 18dp lock is placed
                            // before the 20dp check mark.
                            Icon(Icons.Default.Lock, "Protected", tint = yellow400, modifier = Modifier.size(18.dp))
                        }

                        // Current indicator
                        if (isCurrent) {
                            Icon(Icons.Default.CheckCircle, "Current", tint = cyan400, modifier = Modifier.size(20.dp))
                        }
                    }
                }
            }
        }
    }
}

/**
 * Holds all form state locally and reports only on Create. The PIN argument is null unless the
 * switch is on and the PIN has at least four characters, so "1234" with the switch on yields
 * "1234", while the same text with the switch off yields null.
 */
@Composable
private fun CreateRoomDialog(
    onDismiss: () -> Unit,
    onCreate: (name: String, icon: String, pin: String?) -> Unit
) {
    var name by remember { mutableStateOf("") }
    var pin by remember { mutableStateOf("") }
    var hasPin by remember { mutableStateOf(false) }
    // selectedIcon only ever holds a key from iconOptions, set either by this "campaign" default
    // or by a tap in the picker.
    var selectedIcon by remember { mutableStateOf("campaign") }
    var showIconPicker by remember { mutableStateOf(false) }

    // Icons offered in the picker
    val iconOptions = listOf(
        "campaign" to Icons.Default.Campaign,
        "kitchen" to Icons.Default.Kitchen,
        "living" to Icons.Default.Weekend,
        "bedroom" to Icons.Default.Bed,
        "garage" to Icons.Default.Garage,
        "computer" to Icons.Default.Computer,
        "security" to Icons.Default.Security,
        "headset" to Icons.Default.Headset,
        "build" to Icons.Default.Build,
        "work" to Icons.Default.Work,
        "school" to Icons.Default.School,
        "sports" to Icons.Default.SportsEsports,
        "music" to Icons.Default.MusicNote,
        "star" to Icons.Default.Star,
        "flight" to Icons.Default.Flight,
        "forest" to Icons.Default.Forest,
        "science" to Icons.Default.Science,
        "group" to Icons.Default.Groups,
    )

    // The picker is a nested Dialog layered above the AlertDialog. Tapping an icon both selects it
    // and closes the picker, while dismissing the picker outside keeps the previous choice.
    if (showIconPicker) {
        Dialog(onDismissRequest = { showIconPicker = false }) {
            Card(
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = surface1)
            ) {
                Column(Modifier.padding(16.dp)) {
                    Text("Choose Icon", style = TextStyle(fontWeight = FontWeight.Bold, fontSize = 16.sp, color = onSurface))
                    Spacer(Modifier.height(12.dp))
                    // Manual grid with rows
                    val rows = iconOptions.chunked(6)
                    // chunked(6) splits the 18 options into three rows of six. A count not
                    // divisible by six would leave a shorter last row aligned to the start.
                    rows.forEach { row ->
                        Row(Modifier.fillMaxWidth()) {
                            row.forEach { (key, icon) ->
                                IconButton(
                                    onClick = { selectedIcon = key; showIconPicker = false },
                                    modifier = Modifier.padding(2.dp).size(52.dp).clip(CircleShape)
                                        .background(if (selectedIcon == key) cyan400.copy(alpha = 0.2f) else surface2)
                                ) {
                                    // The key serves as the content description, and the selected
                                    // key gets the accent tint on a 20% accent background so the
                                    // current choice stands out in the grid.
                                    Icon(icon, key, modifier = Modifier.size(24.dp), tint = if (selectedIcon == key) cyan400 else onSurfaceDim)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Create is enabled only for a non-blank name and, if the switch is on, a PIN of four or more
    // characters, so with the switch on and pin "123" the button stays disabled. The onClick
    // repeats the hasPin and length test, so a PIN typed before the switch was turned off is not
    // sent.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = { onCreate(name, selectedIcon, if (hasPin && pin.length >= 4) pin else null) },
                enabled = name.isNotBlank() && (!hasPin || pin.length >= 4),
                colors = ButtonDefaults.buttonColors(containerColor = cyan400)
            ) { Text("Create") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        icon = { Icon(Icons.Default.Add, null, tint = cyan400) },
        title = { Text("Create Channel") },
        text = {
            Column {
                // The name goes to onCreate exactly as typed, with no trimming, and only the blank
                // check gates it.
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Channel Name") },
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = cyan400, cursorColor = cyan400)
                )

                Spacer(Modifier.height(12.dp))

                // Icon preview + picker button
                Text("Icon", color = onSurfaceDim, fontSize = 12.sp)
                Spacer(Modifier.height(6.dp))
                // The whole row is clickable and opens the picker. clip comes before background
                // and clickable, so both the fill and the touch ripple follow the rounded corners.
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(surface2)
                        .clickable { showIconPicker = true }
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(Modifier.size(40.dp).clip(CircleShape).background(cyan400.copy(alpha = 0.2f)), contentAlignment = Alignment.Center) {
                        // Looks up the preview vector by key in iconOptions and falls back to
                        // MeetingRoom, the same default roomIcon uses.
                        Icon(iconOptions.find { it.first == selectedIcon }?.second ?: Icons.Default.MeetingRoom,
                            selectedIcon, modifier = Modifier.size(22.dp), tint = cyan400)
                    }
                    Spacer(Modifier.width(12.dp))
                    // Shows the raw key with its first letter upper-cased, so "campaign" becomes
                    // "Campaign" and "living" becomes "Living".
                    Text(selectedIcon.replaceFirstChar { it.uppercase() }, fontWeight = FontWeight.Medium)
                    Spacer(Modifier.weight(1f))
                    Icon(Icons.Default.ExpandMore, "Change icon", tint = onSurfaceDim)
                }

                Spacer(Modifier.height(12.dp))

                // PIN toggle
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Lock, null, modifier = Modifier.size(18.dp), tint = yellow400)
                    Spacer(Modifier.width(8.dp))
                    Text("Require PIN", fontSize = 14.sp)
                    Spacer(Modifier.weight(1f))
                    // Turning the switch off hides the PIN field but leaves the typed text in pin,
                    // so it reappears if the switch is turned back on. The Create callback ignores
                    // that text while hasPin is false.
                    Switch(
                        checked = hasPin,
                        onCheckedChange = { hasPin = it },
                        colors = SwitchDefaults.colors(checkedTrackColor = yellow400)
                    )
                }

                if (hasPin) {
                    Spacer(Modifier.height(8.dp))
                    // The label asks for four or more digits, and the enable check counts the
                    // characters of pin as entered.
                    OutlinedTextField(
                        value = pin,
                        onValueChange = { pin = it },
                        modifier = Modifier.fillMaxWidth(),
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        label = { Text("PIN (4+ digits)") },
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = yellow400, cursorColor = yellow400)
                    )
                }
            }
        },
        containerColor = surface1
    )
}
