/*
 * Shows an invite screen that pairs an image drawn from the server host and port with a four-digit
 * code derived from a shared secret and the current minute. currentTotpCode hashes the secret
 * together with the minute number, and secondsRemaining drives a countdown that wraps exactly when
 * that minute changes. InviteScreen keeps the code, the countdown and the displayed digits in
 * Compose state. One effect polls the clock every second and swaps in a new code when the minute
 * rolls over. A second effect, keyed on the code and the decrypting flag, plays a scramble
 * animation that settles on the real digits.
 */
package com.renriro.app.ui.screens

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.renriro.app.ui.theme.cyan400
import com.renriro.app.ui.theme.cyan900
import com.renriro.app.ui.theme.green500
import com.renriro.app.ui.theme.onSurface
import com.renriro.app.ui.theme.onSurfaceDim
import com.renriro.app.ui.theme.red500
import com.renriro.app.ui.theme.surface0
import com.renriro.app.ui.theme.surface1
import com.renriro.app.ui.theme.surface2
import com.renriro.app.ui.theme.yellow400
import java.security.MessageDigest
import kotlinx.coroutines.delay

// Pre-shared secret for TOTP generation.
private const val SHARED_SECRET = "INVITE_SHARED_SECRET_PLACEHOLDER"

// ── TOTP-style 4-digit code ────────────────────────────────────────────────
// Uses the current time (1-min window) hashed with the shared secret to
// produce a 4-digit code.
private fun currentTotpCode(): String {
    // Counts whole minutes since the Unix epoch, so any caller with the same secret and a clock in
    // the same minute gets the same code. The code changes at each wall-clock minute boundary,
    // which is also when secondsRemaining wraps back to 60.
    val timeWindow = System.currentTimeMillis() / 60_000          // changes every 60 s
    val input = "$SHARED_SECRET-$timeWindow"
    val hash = MessageDigest.getInstance("SHA-256").digest(input.toByteArray())
    // Reads the first two digest bytes as a big-endian unsigned value in 0..65535. Masking with
    // 0xFF stops negative Kotlin bytes from sign-extending; bytes 0x01 and 0x02 give 258.
    val num = ((hash[0].toInt() and 0xFF) shl 8) or (hash[1].toInt() and 0xFF)
    // Keeps the last four decimal digits and left-pads with zeros, so the result is always four
    // characters: 258 becomes "0258" and 65535 becomes "5535".
    return (num % 10000).toString().padStart(4, '0')
}

/**
 * Returns the seconds left in the current minute, in the range 1..60: at 59 s past the minute it
 * returns 1, and exactly on the minute it returns 60 rather than 0.
 */
private fun secondsRemaining(): Int {
    val epoch = System.currentTimeMillis() / 1000
    return (60 - (epoch % 60)).toInt()
}

// ── QR-style bitmap generation ─────────────────────────────────────────────
// Generates a simple QR-like visual from a hash string using pure Bitmap ops.
// This generates a deterministic visual matrix from the invite string.
private fun generateQrBitmap(content: String, size: Int = 512): Bitmap {
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val hash = MessageDigest.getInstance("SHA-256").digest(content.toByteArray())
    val gridSize = 21  // QR Version 1 grid (21x21)
    // Uses integer division, so with the default size of 512 each cell is 24 px and the grid
    // covers 504 px. Pixels 504 to 511 on each axis fall outside the grid and are painted light
    // below.
    val cellSize = size / gridSize

    // Simple deterministic grid from hash bits (visual only, not spec compliant)
    val grid = Array(gridSize) { row ->
        BooleanArray(gridSize) { col ->
            val idx = (row * gridSize + col)
            // The 441 cells share the 32 digest bytes, so the byte index wraps every 32 cells and
            // each byte is reused across the grid.
            val byteIdx = idx % hash.size
            // The bit depends only on the column, so cell row 0, col 9 reads bit 1 of byte 9.
            val bitIdx = col % 8
            (hash[byteIdx].toInt() and (1 shl bitIdx)) != 0
        }
    }

    // Fixed finder patterns (the 3 large squares in QR codes)
    fun setFinder(ox: Int, oy: Int) {
        // Each finder is a 7x7 block with a solid border, a light ring one cell in and a solid 3x3
        // centre. It overwrites whatever hash bits those cells held.
        for (r in 0..6) for (c in 0..6) {
            val isOuter = r == 0 || r == 6 || c == 0 || c == 6
            val isInner = r in 2..4 && c in 2..4
            grid[oy + r][ox + c] = isOuter || isInner
        }
    }
    // Origins are given as (col, row); 14 is gridSize minus 7, so the second and third finders sit
    // flush against the right and bottom edges.
    setFinder(0, 0)
    setFinder(14, 0)
    setFinder(0, 14)

    val dark = Color.parseColor("#0F172A")
    val light = Color.WHITE

    // Paints each pixel one at a time, which is 262,144 setPixel calls at size 512; InviteScreen
    // caches the result with remember.
    for (y in 0 until size) {
        for (x in 0 until size) {
            val gx = x / cellSize
            val gy = y / cellSize
            // Guards pixels past the 504 px grid edge, which would otherwise index past the end of
            // grid.
            val isDark = if (gx < gridSize && gy < gridSize) grid[gy][gx] else false
            bitmap.setPixel(x, y, if (isDark) dark else light)
        }
    }

    return bitmap
}

// ── InviteScreen composable ────────────────────────────────────────────────
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InviteScreen(
    serverHost: String,
    serverPort: Int,
    onBack: () -> Unit
) {
    // State that ticks every second for countdown
    var totpCode by remember { mutableStateOf(currentTotpCode()) }
    // Both values are read from the clock at first composition; after that only the ticker effect
    // updates them.
    var secsLeft by remember { mutableIntStateOf(secondsRemaining()) }

    // Animation state: scrambling digits before resolving
    var displayDigits by remember { mutableStateOf(listOf("?", "?", "?", "?")) }
    // Starts as true so the scramble animation runs as soon as the screen first appears.
    var isDecrypting by remember { mutableStateOf(true) }
    var scrambleTick by remember { mutableIntStateOf(0) }

    // Built from host and port, and the only input to the image, so two servers with the same host
    // and port get identical images.
    val inviteString = "3ncrypted://$serverHost:$serverPort"

    // Generate QR bitmap once per invite string
    val qrBitmap = remember(inviteString) {
        // Keyed on inviteString, so the bitmap is rebuilt only when host or port changes, not on
        // each one-second recomposition.
        generateQrBitmap(inviteString)
    }

    // Countdown ticker — re-generates TOTP every 60 seconds
    LaunchedEffect(Unit) {
        // Polls once a second instead of sleeping until the minute boundary, so a new code appears
        // up to about a second after the minute changes. The loop ends only when the effect is
        // cancelled as InviteScreen leaves composition.
        while (true) {
            delay(1000)
            secsLeft = secondsRemaining()
            val newCode = currentTotpCode()
            // The state delegate returns the latest code on each pass, so this branch fires once
            // per minute. Changing totpCode and isDecrypting changes the animation effect's keys,
            // which cancels any running animation and starts a fresh one.
            if (newCode != totpCode) {
                totpCode = newCode
                isDecrypting = true
                scrambleTick = 0
            }
        }
    }

    // Matrix-decryption scramble animation
    LaunchedEffect(isDecrypting, totpCode) {
        // The keys also change when isDecrypting turns false at the end of the animation. This
        // return stops that restart from replaying it.
        if (!isDecrypting) return@LaunchedEffect
        val target = totpCode.map { it.toString() }
        val chars = "0123456789ABCDEF#\$%&@!?"
        // The opening phase shows 20 frames of four random characters at 60 ms each, about 1.2 s.
        repeat(20) {
            // Scramble phase
            displayDigits = (0..3).map { chars.random().toString() }
            scrambleTick++
            delay(60)
        }
        // Resolve digit by digit from left to right
        for (i in 0..3) {
            // Each digit then gets 8 frames of 50 ms plus a 200 ms hold, which is 600 ms per
            // digit. The whole animation therefore takes about 3.6 s from start to the final code.
            repeat(8) {
                // Re-scramble unresolved digits
                displayDigits = (0..3).map { idx ->
                    if (idx < i) target[idx]
                    else chars.random().toString()
                }
                scrambleTick++
                delay(50)
            }
            // Lock in this digit
            displayDigits = (0..3).map { idx ->
                if (idx <= i) target[idx]
                else chars.random().toString()
            }
            delay(200)
        }
        // Assigning the exact target after the loop leaves the display on the code itself rather
        // than on the last lock-in list.
        displayDigits = target
        // Clearing the flag switches the label, lock icon and cards to their settled colours. It
        // also retriggers this effect, which returns at once.
        isDecrypting = false
    }

    // The screen is a single centred column: label, image, lock label, four digit cards, countdown
    // bar and text, then an info card. Each element reads the state above, so the one-second
    // ticker recomposes it.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        "Invite Peer",
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = surface1,
                    titleContentColor = onSurface,
                    navigationIconContentColor = cyan400
                )
            )
        },
        containerColor = surface0
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {

            Spacer(Modifier.height(16.dp))

            // ── Scan to Connect label ──────────────────────────────────────
            Text(
                text = "Scan to Connect",
                color = onSurfaceDim,
                style = MaterialTheme.typography.titleMedium
            )

            Spacer(Modifier.height(12.dp))

            // ── QR Code ────────────────────────────────────────────────────
            Box(
                modifier = Modifier
                    .size(200.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(surface1)
                    .padding(12.dp),
                contentAlignment = Alignment.Center
            ) {
                // The 512 px bitmap is scaled into the 176 dp left inside the 200 dp box after 12
                // dp padding on each side.
                Image(
                    bitmap = qrBitmap.asImageBitmap(),
                    contentDescription = "Invite QR Code",
                    modifier = Modifier.fillMaxSize()
                )
            }

            Spacer(Modifier.height(32.dp))

            // ── OTP Label with lock icon ───────────────────────────────────
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                // The icon and label share one colour switch: yellow while scrambling, green once
                // settled.
                Icon(
                    Icons.Default.Lock,
                    contentDescription = null,
                    tint = if (isDecrypting) yellow400 else green500,
                    modifier = Modifier.size(20.dp)
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    text = if (isDecrypting) "DECRYPTING..." else "ACCESS CODE",
                    color = if (isDecrypting) yellow400 else green500,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )
            }

            Spacer(Modifier.height(16.dp))

            // ── 4-Digit OTP Cards ──────────────────────────────────────────
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // There are always four cards, because displayDigits holds four strings at every
                // stage. During the animation a card counts as resolved when its shown character
                // equals the code's digit at that position. A scramble character that happens to
                // match therefore also shows green. Once isDecrypting is false, every card counts
                // as resolved.
                displayDigits.forEachIndexed { index, digit ->
                    val isResolved = !isDecrypting || digit == (totpCode.getOrNull(index)?.toString() ?: "?")

                    // The background becomes cyan900 only after the animation finishes; while
                    // decrypting, every card stays surface2 whatever its digit.
                    Card(
                        modifier = Modifier.size(64.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = CardDefaults.cardColors(
                            containerColor = if (isResolved && !isDecrypting) cyan900 else surface2
                        ),
                        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
                    ) {
                        Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
                            androidx.compose.animation.AnimatedVisibility(
                                visible = true,
                                enter = fadeIn() + scaleIn(initialScale = 0.8f),
                                exit = fadeOut() + scaleOut(targetScale = 1.2f)
                            ) {
                                Text(
                                    text = digit,
                                    fontSize = 32.sp,
                                    fontWeight = FontWeight.Black,
                                    fontFamily = FontFamily.Monospace,
                                    color = if (isDecrypting) {
                                        // Matrix-green flash during decryption
                                        if (isResolved) green500 else yellow400
                                    } else {
                                        // After decryption all four digits share this colour;
                                        // during it, resolved digits are green and the rest
                                        // yellow.
                                        cyan400
                                    }
                                )
                            }
                        }
                    }
                }
            }

            // The bar below shows secsLeft over 60, falling from 1.0 at a fresh minute to 1/60
            // just before the code changes. It turns red in the last ten seconds.
            Spacer(Modifier.height(16.dp))

            // ── Countdown timer bar ────────────────────────────────────────
            LinearProgressIndicator(
                progress = secsLeft.toFloat() / 60f,
                modifier = Modifier
                    .fillMaxWidth(0.6f)
                    .height(4.dp)
                    .clip(RoundedCornerShape(2.dp)),
                color = if (secsLeft <= 10) red500 else cyan400,
                trackColor = surface2
            )

            Spacer(Modifier.height(8.dp))

            // Reads the same secsLeft state, so the text counts down from 60 to 1 and never shows
            // 0.
            Text(
                text = "Code refreshes in ${secsLeft}s",
                color = if (secsLeft <= 10) red500 else onSurfaceDim,
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace
            )

            Spacer(Modifier.height(32.dp))

            // ── Info card ──────────────────────────────────────────────────
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = surface1)
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = "Scan the QR code, then enter the access code to join.",
                        color = onSurfaceDim,
                        fontSize = 12.sp,
                        fontFamily = FontFamily.Monospace
                    )
                }
            }
        }
    }
}
