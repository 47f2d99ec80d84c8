/*
 * Shows a timed loading screen that counts from 0 to 100 percent over about ten seconds, rotates a
 * status message, animates a multicolored title, and then calls onFinished. One coroutine started
 * by LaunchedEffect writes the progress, percentage and message index. These are Compose state, so
 * the indicator and texts redraw as they change. A separate infinite transition feeds a float that
 * recolors each title letter on every frame. Quick repeated taps on the launcher icon are counted
 * in remembered state. On the fifth tap the composition's Context is passed to PanicWipe.execute,
 * and a countdown appears over the icon during the last taps.
 */
package com.renriro.app.ui.screens

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renriro.app.R
import com.renriro.app.ui.theme.cyan400
import com.renriro.app.ui.theme.onSurfaceDim
import com.renriro.app.ui.theme.red500
import com.renriro.app.ui.theme.surface0
import com.renriro.app.ui.theme.surface2
import com.renriro.app.util.PanicWipe
import kotlinx.coroutines.delay

/**
 * Status lines shown under the percentage; only the progress loop advances the index into this
 * list, and it wraps modulo the list size.
 */
private val loadingMessages = listOf(
    "Encrypting your secrets...",
    "Scrambling the airwaves...",
    "Bribing the NSA...",
    "Feeding the hamsters...",
    "Polishing the tin foil hats...",
    "Hacking the mainframe...",
    "Deploying carrier pigeons...",
    "Routing through 47 proxies...",
    "Teaching AI to keep secrets...",
    "Burning classified documents...",
    "Sweeping for bugs...",
    "Activating stealth mode...",
    "Loading conspiracy theories...",
    "Calibrating the flux capacitor...",
    "Consulting the magic 8-ball...",
    "Warming up the quantum tunnel...",
    "Shredding the evidence...",
    "Counting backwards from infinity...",
    "Asking Siri to keep quiet...",
    "Generating plausible deniability..."
)

/**
 * Palette for the title letters; its size sets both the animation's target value and the modulo in
 * the color index, so the index stays in range if entries change.
 */
private val rainbowColors = listOf(
    Color(0xFFFF0000),
    Color(0xFFFF7F00),
    Color(0xFFFFFF00),
    Color(0xFF00FF00),
    Color(0xFF0000FF),
    Color(0xFF4B0082),
    Color(0xFF9400D3),
    Color(0xFFFF00FF),
    Color(0xFF00FFFF)
)

/**
 * onFinished runs after the progress loop completes; if the screen leaves composition first, the
 * coroutine is cancelled and onFinished is not called.
 */
@Composable
fun SplashScreen(onFinished: () -> Unit) {
    val context = LocalContext.current
    var progress by remember { mutableFloatStateOf(0f) }
    var percentText by remember { mutableIntStateOf(0) }
    var currentMessageIndex by remember { mutableIntStateOf(0) }

    val totalDuration = 10000L
    val messageCount = loadingMessages.size
    val totalSteps = 200
    // stepDelay is 10000 / 200 = 50 ms, so the loop's 201 iterations (steps 0 through 200) wait
    // about 10.05 seconds in total before onFinished runs.
    val stepDelay = totalDuration / totalSteps

    // Tap-sequence state for the panic gesture, remembered so counts survive recomposition;
    // lastPanicTap starts at 0, so the first tap always takes the reset branch.
    var panicTapCount by remember { mutableIntStateOf(0) }
    var lastPanicTap by remember { mutableLongStateOf(0L) }
    var showPanicCountdown by remember { mutableStateOf(false) }
    var tapsRemaining by remember { mutableIntStateOf(5) }

    val infiniteTransition = rememberInfiniteTransition(label = "rainbow")
    // Rises linearly from 0 to the palette size (9) every 3000 ms, then jumps back to 0, giving a
    // steadily growing offset into the palette.
    val colorShift by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = rainbowColors.size.toFloat(),
        animationSpec = infiniteRepeatable(
            animation = tween(3000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "colorShift"
    )

    LaunchedEffect(Unit) {
        for (step in 0..totalSteps) {
            // Progress runs from 0/200 to 200/200, and percentText truncates: step 1 gives 0.005 *
            // 100 = 0.5, shown as 0%, and only step 200 shows 100%.
            progress = step.toFloat() / totalSteps
            percentText = (progress * 100).toInt()

            // Switch to the next loading message every eighth of the total duration
            if (step > 0 && (step * stepDelay) % (totalDuration / 8) == 0L) {
                // With a 1250 ms interval and 50 ms steps, the test holds at steps 25, 50, ...
                // 200, so the message changes eight times and indices 0 through 8 are shown;
                // excluding step 0 keeps the first message on screen at the start.
                currentMessageIndex = (currentMessageIndex + 1) % messageCount
            }

            // The delay comes after the state updates, so each value, including 100%, stays
            // visible for 50 ms before the next step or onFinished.
            delay(stepDelay)
        }
        onFinished()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(surface0),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Row(
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                "3NCRYPTED".forEachIndexed { i, chr ->
                    val colorIndex = ((colorShift + i) % rainbowColors.size).toInt()
                    // Letter i uses floor((colorShift + i) mod 9); for example, colorShift 7.4 and
                    // i = 3 give 10.4 mod 9 = 1.4, index 1, so neighbouring letters take
                    // consecutive palette entries and the pattern slides as colorShift grows.
                    Text(
                        text = chr.toString(),
                        color = rainbowColors[colorIndex],
                        fontSize = 36.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                }
                Spacer(Modifier.width(6.dp))
                Text("©", color = onSurfaceDim, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }

            Spacer(Modifier.height(48.dp))

            // The Box stacks the countdown digit centered on top of the icon.
            Box(contentAlignment = Alignment.Center) {
                Image(
                    painter = painterResource(id = R.mipmap.ic_launcher),
                    contentDescription = "3ncrypted",
                    modifier = Modifier
                        .size(120.dp)
                        .clickable {
                            // Five quick taps on the logo trigger the panic wipe
                            val now = System.currentTimeMillis()
                            // A tap counts as consecutive only if it comes within 600 ms of the
                            // previous tap; the gap is measured from the last tap, not from the
                            // first.
                            if (now - lastPanicTap < 600) {
                                panicTapCount++
                                tapsRemaining = 5 - panicTapCount
                                // In a fast sequence, taps 1 to 5 leave tapsRemaining at 4, 3, 2,
                                // 1, 0, so the countdown appears on the third tap and shows 2,
                                // then 1.
                                if (tapsRemaining <= 2) showPanicCountdown = true
                                // The wipe runs directly inside the click handler, using the
                                // Context read from LocalContext when the screen was composed.
                                if (panicTapCount >= 5) {
                                    PanicWipe.execute(context)
                                }
                            } else {
                                // A slow tap starts a new sequence and counts itself as the first
                                // tap, hence 4 remaining, and it hides any countdown.
                                panicTapCount = 1
                                tapsRemaining = 4
                                showPanicCountdown = false
                            }
                            lastPanicTap = now
                        }
                )
                // The digit disappears once tapsRemaining reaches 0, so nothing is drawn over the
                // icon on the triggering tap.
                if (showPanicCountdown && tapsRemaining > 0) {
                    Text(
                        text = "$tapsRemaining",
                        color = red500.copy(alpha = 0.8f),
                        fontSize = 48.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                }
            }

            Spacer(Modifier.height(48.dp))

            // The bar reads the same progress state that the loop writes, so it moves in step with
            // the percentage text.
            LinearProgressIndicator(
                progress = progress,
                modifier = Modifier
                    .fillMaxWidth(0.75f)
                    .height(8.dp)
                    .clip(RoundedCornerShape(4.dp)),
                color = cyan400,
                trackColor = surface2
            )

            Spacer(Modifier.height(12.dp))

            Text(
                "$percentText%",
                color = cyan400,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )

            Spacer(Modifier.height(8.dp))

            // The modulo in the loop keeps currentMessageIndex within the list bounds.
            Text(
                loadingMessages[currentMessageIndex],
                color = onSurfaceDim,
                fontSize = 13.sp,
                textAlign = TextAlign.Center
            )

            Spacer(Modifier.height(48.dp))

            Text(
                "Encoded By Example Studio",
                color = onSurfaceDim.copy(alpha = 0.6f),
                fontSize = 13.sp
            )

            Spacer(Modifier.height(4.dp))

            Text(
                "v2.4",
                color = cyan400.copy(alpha = 0.5f),
                fontSize = 12.sp
            )
        }
    }
}
