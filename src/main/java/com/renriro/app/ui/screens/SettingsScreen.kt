/*
 * Builds the settings screen: a scrollable list with a manual entry, a microphone gain slider and
 * an update check, all driven by local Compose state held in SettingsScreen. Tapping an entry sets
 * a boolean flag, and the next recomposition shows either ManualDialog or the update AlertDialog.
 * The update dialog runs checkForUpdates on the IO dispatcher with the server host and port from
 * AppPreferences. It receives the version, notes, download URL and a status string through four
 * callbacks that write straight into state. The slider writes every change both to its own state
 * and to prefs.micGain, and SettingsItem draws the shared row layout used by the tappable entries.
 */
package com.renriro.app.ui.screens

import android.content.Intent
import android.net.Uri
import com.renriro.app.data.AppPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renriro.app.ui.theme.cyan400
import com.renriro.app.ui.theme.green500
import com.renriro.app.ui.theme.onSurface
import com.renriro.app.ui.theme.onSurfaceDim
import com.renriro.app.ui.theme.surface0
import com.renriro.app.ui.theme.surface1
import com.renriro.app.ui.theme.surface2
import com.renriro.app.ui.theme.yellow400
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds all state for the screen, so both dialogs and the list read and write the same variables
 * declared below.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(onBack: () -> Unit) {
    // Supplies the server host and port read by the update check and the gain value read and
    // written by the slider.
    val prefs = AppPreferences(LocalContext.current)
    var showManual by remember { mutableStateOf(false) }
    var showUpdateDialog by remember { mutableStateOf(false) }
    var updateStatus by remember { mutableStateOf("checking") } // "checking", "up_to_date", "update_available", "error"
    // These three are filled only by the check's callbacks and are never cleared when a new check
    // starts, so they keep earlier values until overwritten; only updateStatus is reset.
    var remoteVersion by remember { mutableStateOf("") }
    var releaseNotes by remember { mutableStateOf("") }
    var downloadUrl by remember { mutableStateOf("") }

    // Manual
    if (showManual) {
        // Composed only while showManual is true; the Got It button and an outside dismissal both
        // clear the flag through onDismiss.
        ManualDialog(onDismiss = { showManual = false })
    }

    // Update check
    if (showUpdateDialog) {
        // Keyed on Unit, so the check runs once each time the dialog enters composition. Closing
        // the dialog removes the effect and cancels its coroutine, and reopening starts a fresh
        // check.
        LaunchedEffect(Unit) {
            // Resetting first makes a reopened dialog show the spinner instead of the previous
            // outcome.
            updateStatus = "checking"
            // checkForUpdates runs off the main thread, and each callback assigns Compose state,
            // so the dialog recomposes as values arrive.
            withContext(Dispatchers.IO) {
                checkForUpdates(
                    prefs.serverHost,
                    prefs.serverPort,
                    onVersion = { remoteVersion = it },
                    onNotes = { releaseNotes = it },
                    onUrl = { downloadUrl = it },
                    onStatus = { updateStatus = it }
                )
            }
        }

        AlertDialog(
            onDismissRequest = { showUpdateDialog = false },
            confirmButton = {
                if (updateStatus == "update_available" && downloadUrl.isNotBlank()) {
                    // Read here in the composable slot because the onClick lambda below is not
                    // composable and cannot read LocalContext.current itself.
                    val context = LocalContext.current
                    // Hands the URL to whichever activity handles ACTION_VIEW for it, then hides
                    // the dialog.
                    Button(
                        onClick = {
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)))
                            showUpdateDialog = false
                        },
                        colors = ButtonDefaults.buttonColors(containerColor = green500)
                    ) { Text("Download & Install") }
                } else {
                    Button(
                        onClick = { showUpdateDialog = false },
                        colors = ButtonDefaults.buttonColors(containerColor = cyan400)
                    ) { Text("Close") }
                }
            },
            icon = { Icon(Icons.Default.SystemUpdate, contentDescription = null, tint = green500) },
            title = { Text("Software Update") },
            text = {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // This literal is separate from the footer's version text, so editing one
                    // leaves the other unchanged.
                    Text("Current Version: v2.4", fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(8.dp))
                    // Statuses are compared as plain strings and there is no else branch, so any
                    // other value shows only the current-version line above.
                    when (updateStatus) {
                        "update_available" -> {
                            // remoteVersion is placed after a "v" prefix, so a value of 2.5 shows
                            // as v2.5.
                            Text(
                                "🆕 Update available: v$remoteVersion",
                                color = cyan400,
                                fontWeight = FontWeight.Bold
                            )
                            // The notes block, including its spacer, is skipped when the string is
                            // empty or only whitespace.
                            if (releaseNotes.isNotBlank()) {
                                Spacer(Modifier.height(4.dp))
                                Text(
                                    releaseNotes,
                                    color = onSurfaceDim,
                                    fontSize = 12.sp
                                )
                            }
                        }
                        "up_to_date" -> {
                            Text(
                                "✅ You are running the latest version.",
                                color = green500,
                                textAlign = TextAlign.Center
                            )
                        }
                        "error" -> {
                            // The orange comes from a literal ARGB color rather than a theme
                            // value.
                            Text(
                                "⚠️ Could not reach server",
                                color = Color(0xFFFF9800),
                                textAlign = TextAlign.Center
                            )
                        }
                        "checking" -> {
                            // Appears for the initial status and again each time the check
                            // restarts.
                            CircularProgressIndicator(
                                modifier = Modifier.size(32.dp),
                                color = cyan400
                            )
                            Spacer(Modifier.height(8.dp))
                            Text(
                                "Checking for updates…",
                                color = onSurfaceDim,
                                fontSize = 13.sp
                            )
                        }
                    }
                }
            },
            containerColor = surface1
        )
    }

    // In the body column, the Scaffold padding is applied outside the scroll so content stays
    // below the top bar, while the 16 dp padding sits inside the scroll and moves with the
    // content.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Settings") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // The back arrow is the only place onBack is called.
                        Icon(Icons.Default.ArrowBack, "Back")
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
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(pad)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // Manual
            SettingsItem(
                icon = Icons.Default.MenuBook,
                title = "Manual",
                subtitle = "Interactive guide on how to use the app",
                iconTint = cyan400,
                onClick = { showManual = true }
            )

            // The two half-transparent dividers separate the three entries.
            Divider(color = surface2.copy(alpha = 0.5f))

            // Mic Gain
            var micGain by remember { mutableFloatStateOf(prefs.micGain) }
            // micGain is seeded from prefs.micGain only on first composition; after that, values
            // flow from the slider to prefs. This block is built inline rather than with
            // SettingsItem because it carries a slider under its header and the row itself is not
            // clickable.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .padding(16.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier
                            .size(44.dp)
                            .clip(CircleShape)
                            .background(yellow400.copy(alpha = 0.15f)),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            Icons.Default.Mic,
                            contentDescription = "Mic Gain",
                            modifier = Modifier.size(22.dp),
                            tint = yellow400
                        )
                    }
                    Spacer(Modifier.width(16.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Mic Gain", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                        // toInt truncates toward zero, so a gain of 1.5 reads as 150%.
                        Text(
                            "Adjust microphone output level — ${(micGain * 100).toInt()}%",
                            color = onSurfaceDim, fontSize = 12.sp
                        )
                    }
                }
                // With steps = 18 there are 18 stops between the two ends, 20 positions in all,
                // spaced (2.0 − 0.1) / 19 = 0.1 apart: 0.1, 0.2, up to 2.0. Every drag update
                // writes to prefs at once, not only on release.
                Slider(
                    value = micGain,
                    onValueChange = { micGain = it; prefs.micGain = it },
                    modifier = Modifier.padding(top = 8.dp),
                    valueRange = 0.1f..2.0f,
                    steps = 18,
                    colors = SliderDefaults.colors(thumbColor = yellow400, activeTrackColor = yellow400)
                )
            }

            Divider(color = surface2.copy(alpha = 0.5f))

            // Update
            SettingsItem(
                icon = Icons.Default.SystemUpdate,
                title = "Check for Updates",
                subtitle = "See if a newer version is available",
                iconTint = green500,
                onClick = { showUpdateDialog = true }
            )

            Spacer(Modifier.weight(1f))
            // Branding
            Spacer(Modifier.height(32.dp))
            // fillMaxWidth together with TextAlign.Center centers each footer line across the
            // column.
            Text(
                "NORTHWIND ©",
                modifier = Modifier.fillMaxWidth(),
                color = cyan400,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            Text(
                "Encoded By A.B.C.D",
                modifier = Modifier.fillMaxWidth(),
                color = onSurfaceDim,
                fontSize = 11.sp,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(8.dp))
            // Dimmed to half of onSurfaceDim's alpha so the version reads below the lines above.
            Text(
                "v2.4",
                modifier = Modifier.fillMaxWidth(),
                color = onSurfaceDim.copy(alpha = 0.5f),
                fontSize = 10.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}

/**
 * The whole padded row is the tap target because clickable comes before padding, and clipping
 * before clickable gives the touch ripple rounded corners.
 */
@Composable
private fun SettingsItem(
    icon: ImageVector,
    title: String,
    subtitle: String,
    iconTint: Color,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(CircleShape)
                .background(iconTint.copy(alpha = 0.15f)),
            contentAlignment = Alignment.Center
        ) {
            // title doubles as the icon's content description, while the trailing chevron has
            // none.
            Icon(
                icon,
                contentDescription = title,
                modifier = Modifier.size(22.dp),
                tint = iconTint
            )
        }
        Spacer(Modifier.width(16.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(title, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = onSurfaceDim, fontSize = 12.sp)
        }
        Icon(Icons.Default.ChevronRight, contentDescription = null, tint = onSurfaceDim)
    }
}

/**
 * Shows a fixed guide; both the confirm button and an outside dismissal call onDismiss, and the
 * caller decides when to stop composing it.
 */
@Composable
private fun ManualDialog(onDismiss: () -> Unit) {
    // Entries appear in list order, and each Pair's first value is the heading and its second the
    // body text.
    val guideSteps = listOf(
        "Getting Started" to
            "Enter a username and tap Connect. Your name is bound to this device and visible to all channel members.",
        "Main Lobby" to
            "After connecting, you land in the Main Lobby. This is a waiting area — no talking or messaging here. Use it to browse available channels.",
        "Joining a Channel" to
            "Tap the channel list on the main screen and hit 'Join' to enter a channel. Some channels may require a PIN code.",
        "Push to Talk (PTT)" to
            "Once in a channel, hold the large microphone button to transmit your voice. Release to stop. Your audio is sent live to all members.",
        "VOX Mode" to
            "Toggle VOX to enable voice-activated transmission. The app will automatically transmit when it detects your voice above the threshold.",
        "Text Chat" to
            "Tap the chat icon in the top bar to switch between PTT and text messaging. Messages are ephemeral — they disappear when you leave.",
        "Creating a Channel" to
            "Tap the + button in the channel list to create a new channel. Choose a name, icon, and optional PIN lock.",
        "Sharing / Invites" to
            "Use the Share button to generate a QR code. Others can scan it to connect to your server automatically.",
        "Emergency Wipe" to
            "Tap the channel name 5 times rapidly to trigger a full data wipe. This removes all app data and uninstalls the app. Use only in emergencies.",
        "Settings" to
            "Access settings via the gear icon. Check for updates, or revisit this manual at any time."
    )

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = onDismiss,
                colors = ButtonDefaults.buttonColors(containerColor = cyan400)
            ) { Text("Got It") }
        },
        title = { Text("User Manual") },
        text = {
            LazyColumn(
                modifier = Modifier.heightIn(max = 400.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // heightIn caps the list at 400 dp so a long guide scrolls inside the dialog
                // instead of growing it, and each Pair is destructured into a heading and a body.
                items(guideSteps) { (stepTitle, stepBody) ->
                    Column {
                        Text(stepTitle, color = cyan400, fontWeight = FontWeight.Bold)
                        Text(stepBody, color = onSurfaceDim, fontSize = 13.sp)
                    }
                }
            }
        },
        containerColor = surface1
    )
}
