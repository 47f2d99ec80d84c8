/*
 * Runs MainActivity end to end through its Compose UI against a relay, with further users made by
 * client(name) and driven through their own state and methods. Each test acts on the screen by
 * text or content description. It then waits on the view model's or the second client's state
 * flows, so server round trips have finished before anything is asserted. Member dialog rows, PIN
 * prompts, invites, kicks, the splash wipe, settings, the invite QR code and background audio are
 * each exercised. The checks cover both what reaches the other side and what the app saves in
 * prefs.
 */
package com.renriro.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import androidx.lifecycle.Lifecycle
import com.renriro.app.viewmodel.IntercomViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import kotlin.math.abs

class MainActivityTest : AppTestBase() {

    @Test
    fun startsThroughSplashAndSetupToTheLobby() {
        launch()
        // Connect stays disabled until both host and username are filled; the port field already
        // holds a value, which is replaced with the relay's port.
        compose.onNodeWithText("Connect").assertIsNotEnabled()
        compose.onNodeWithText("Server host").performTextInput("127.0.0.1")
        compose.onNodeWithText("Connect").assertIsNotEnabled()
        compose.onNodeWithText("Username").performTextInput("alice")
        compose.onNodeWithText("Server port").performTextReplacement(relay.port.toString())
        compose.onNodeWithText("Connect").assertIsEnabled().performClick()

        val vm = appViewModel()
        // A non-empty device id shows the server's welcome arrived, not only the local room state.
        waitFor { vm.currentRoom.value == "main_lobby" && vm.myDeviceId.value.isNotEmpty() }
        compose.onNodeWithText("Main Lobby").assertExists()
        // Both saved values show setup finished through the Connect path.
        assertEquals("alice", prefs.username)
        assertEquals(true, prefs.isSetupComplete)
        // Prints the semantics tree to the test output.
        println(compose.onRoot().printToString())
    }

    @Test
    fun anInviteFromAnotherUserIsAcceptedAndJoins() {
        val vm = startApp("alice")
        val bob = client("bob")
        bob.createRoom("Ops")
        // Room ids come from names, here Ops to ops; the other tests rely on the same rule.
        waitFor { bob.rooms.value.any { it.id == "ops" } }
        // The invite is addressed by device id, so alice's must already be known.
        bob.sendInvite(vm.myDeviceId.value, "ops")
        // Waits on the Compose tree rather than the view model, since the dialog text is what is
        // checked.
        compose.waitUntil { compose.onAllNodesWithText("bob invites you to Ops").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Accept").performClick()
        // Accepting both joins ops and clears the pending invite.
        waitFor { vm.currentRoom.value == "ops" && vm.pendingInvite.value == null }
    }

    @Test
    fun theOwnerGrantsAPinRequest() {
        val vm = startApp("alice")
        vm.createRoom("Vault", pin = "1234")
        waitFor { vm.rooms.value.any { it.id == "vault" } }
        // The owner enters her own PIN room without giving the PIN.
        vm.joinRoom("vault")
        waitFor { vm.currentRoom.value == "vault" }
        val bob = client("bob")
        // Without a PIN bob is asked for one, and the owner receives his request at the same time.
        bob.joinRoom("vault")
        waitFor { bob.pinRequired.value == "vault" && vm.pendingPinRequest.value != null }
        compose.onNodeWithText("PIN Request").assertExists()
        compose.onNodeWithText("bob () asks to join").assertExists()
        // Granting lets bob in without him ever sending the PIN.
        compose.onNodeWithText("Grant").performClick()
        waitFor { bob.currentRoom.value == "vault" }
    }

    /**
     * Opens the users panel, taps the clickable entry for name, then scrolls the member dialog to
     * the row and taps it; each call reopens the panel, so calls can follow one another.
     */
    private fun memberAction(name: String, row: String) {
        compose.onNodeWithContentDescription("Users").performClick()
        // hasClickAction picks the tappable entry over other nodes showing the same name.
        compose.onNode(hasText(name) and hasClickAction()).performClick()
        compose.onNodeWithText(row).performScrollTo().performClick()
    }

    /**
     * Waits for the exact admin message, then dismisses it so the next memberAction starts on a
     * clear screen.
     */
    private fun adminMessage(vm: IntercomViewModel, text: String) {
        waitFor { vm.adminMessage.value == text }
        compose.onNodeWithText("OK").performClick()
    }

    @Test
    fun everyMemberDialogRowReachesTheRelay() {
        val vm = startApp("boss")
        vm.createRoom("Ops")
        waitFor { vm.rooms.value.any { it.id == "ops" } }
        vm.joinRoom("ops")
        val bob = client("bob")
        // carol never joins ops, yet is reached through the users panel for the ban at the end.
        val carol = client("carol")
        bob.joinRoom("ops")
        // boss must own ops and bob must be in it before any row is used.
        waitFor { vm.isChannelOwner.value && vm.members.value.size == 2 }

        memberAction("bob", "Invite to Channel")
        waitFor { bob.pendingInvite.value?.room == "ops" }
        memberAction("bob", "Mute / Unmute")
        // Muting is local: it changes mutedUsers at once, with no admin message to dismiss.
        assertEquals(setOf(bob.myDeviceId.value), vm.mutedUsers.value)
        memberAction("bob", "Promote to Admin")
        adminMessage(vm, "Promote confirmed: bob")
        assertTrue(bob.isAdmin.value)
        memberAction("bob", "Demote Admin")
        adminMessage(vm, "Demote confirmed: bob")
        // Remove from Channel sends bob back to main_lobby with a kicked notice; the rows after it
        // still find him in the users panel.
        memberAction("bob", "Remove from Channel")
        waitFor { bob.kickedMessage.value != null }
        waitFor { bob.currentRoom.value == "main_lobby" }
        adminMessage(vm, "Kicked bob successfully")
        memberAction("bob", "Block from Channel")
        adminMessage(vm, "Channel block confirmed: bob")
        // Kick User reports the same text as Remove from Channel.
        memberAction("bob", "Kick User")
        adminMessage(vm, "Kicked bob successfully")
        memberAction("carol", "Ban User")
        adminMessage(vm, "Ban confirmed: carol")
        // A ban also reaches the banned user as a kicked notice.
        waitFor { carol.kickedMessage.value != null }
    }

    @Test
    fun aUserWithoutRightsSeesOnlyPlainRowsAndTheKickedNotice() {
        // alice has no rights, so only the plain rows are offered.
        val vm = startApp("alice")
        val boss = client("boss")
        // Muting works without rights; reopening the dialog then shows the row as Muted.
        memberAction("boss", "Mute / Unmute")
        compose.onNodeWithContentDescription("Users").performClick()
        compose.onNode(hasText("boss") and hasClickAction()).performClick()
        compose.onNodeWithText("Muted").assertExists()
        listOf("Kick User", "Ban User", "Promote to Admin", "Demote Admin", "Remove from Channel", "Block from Channel")
            .forEach { compose.onNodeWithText(it).assertDoesNotExist() }

        // The kick comes from the boss client directly, not through the UI.
        boss.kickUser(vm.myDeviceId.value)
        waitFor { vm.kickedMessage.value != null }
        compose.onNodeWithText("Removed").assertExists()
        // The dialog shows the text exactly as stored in kickedMessage.
        compose.onNodeWithText(vm.kickedMessage.value!!).assertExists()
        compose.onNodeWithText("OK").performClick()
        // OK clears the notice in the view model, not only on screen.
        waitFor { vm.kickedMessage.value == null }
    }

    @Test
    fun theChannelListMarksAPinRoomAndItsDialogSendsTheTypedPin() {
        val vm = startApp("alice")
        val bob = client("bob")
        bob.createRoom("Vault", pin = "1234")
        bob.createRoom("Ops")
        // Three rooms: main_lobby plus the two bob created.
        waitFor { vm.rooms.value.size == 3 }
        vm.joinRoom("ops")
        waitFor { vm.currentRoom.value == "ops" }
        // Back from a channel opens the exit dialog, which offers the channel list.
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("Channel list").performClick()
        compose.onNodeWithText("PIN protected").assertExists()
        // Tapping a PIN room without a PIN leads to pinRequired, which opens the PIN dialog.
        compose.onNodeWithText("Vault").performClick()
        waitFor { vm.pinRequired.value == "vault" }
        compose.onNodeWithText("PIN").performTextInput("1234")
        compose.onNodeWithText("Join").performClick()
        waitFor { vm.currentRoom.value == "vault" }
    }

    @Test
    fun fiveQuickTapsOnTheSplashLogoWipeTheApp() {
        prefs.username = "alice"
        prefs.isSetupComplete = true
        // Stays on the splash so its logo can be tapped.
        launch(passSplash = false)
        // Four taps leave setup untouched.
        repeat(4) { compose.onNodeWithContentDescription("3ncrypted").performClick() }
        assertTrue(prefs.isSetupComplete)
        // The fifth tap clears the saved username and starts an ACTION_DELETE activity.
        compose.onNodeWithContentDescription("3ncrypted").performClick()
        assertEquals("", prefs.username)
        assertEquals(Intent.ACTION_DELETE, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun settingsFindAnUpdateAndTheMicGainScalesCapture() {
        // Every read fills the buffer with the sample 1000, so the captured level is fixed.
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(audioData: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                    audioData.fill(1000, offset, offset + size)
                    return size
                }
            }
        }
        val vm = startApp("alice")
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.onNodeWithText("Manual").performClick()
        compose.onNodeWithText("User Manual").assertExists()
        compose.onNodeWithText("Getting Started").assertExists()
        compose.onNodeWithText("Got It").performClick()
        compose.onNodeWithText("Check for Updates").performClick()
        compose.waitUntil { compose.onAllNodesWithText("🆕 Update available: v2.5").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Faster audio").assertExists()
        // Download & Install starts an activity with the apk link as its data.
        compose.onNodeWithText("Download & Install").performClick()
        assertEquals("http://127.0.0.1/intercom.apk", shadowOf(app).nextStartedActivity.dataString)

        // onNode demands a single match, so this is the one node with SetProgress on screen, the
        // mic gain slider, set to 2.0.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(2.0f) }
        assertEquals(2.0f, prefs.micGain)
        // Gain 2.0 doubles the sample 1000 to 2000, which over full scale 32767 gives about 0.061.
        waitFor { abs(vm.audioLevel.value - 2000 / 32767f) < 0.001f }
        ShadowAudioRecord.clearSource()
    }

    @Test
    fun shareShowsTheInviteScreenWithADarkOnLightQrCode() {
        startApp("alice")
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText("Share").performClick()
        compose.onNodeWithText("Invite Peer").assertExists()
        compose.onNodeWithContentDescription("Invite QR Code").assertExists()
        // Calls the private generateQrBitmap by reflection with an invite link for the relay and a
        // 512 px size, to read pixels the UI node does not expose.
        val qr = Class.forName("com.renriro.app.ui.screens.InviteScreenKt")
            .getDeclaredMethod("generateQrBitmap", String::class.java, Int::class.javaPrimitiveType)
            .apply { isAccessible = true }.invoke(null, "3ncrypted://127.0.0.1:${relay.port}", 512) as Bitmap
        // The finder pattern's outer ring is dark, the ring inside it and the strip past the grid light.
        assertEquals(listOf(Color.parseColor("#0F172A"), Color.WHITE, Color.WHITE),
            listOf(qr.getPixel(5, 5), qr.getPixel(30, 30), qr.getPixel(510, 510)))
    }

    @Test
    fun receivedAudioIsDroppedInTheBackgroundOnlyWithBackgroundAudioOff() {
        val vm = startApp("alice")
        val bob = client("bob")
        // 320 little-endian samples of 16384 each, loud enough to raise playbackLevel.
        val loud = ByteArray(640) { if (it % 2 == 1) 0x40 else 0 }
        // Sends one frame from bob, lets 300 ms pass and idles the main looper, then reports
        // whether the app's playback level rose.
        fun playedAfterFrame(): Boolean {
            bob.wsClient.sendAudioBytes(loud)
            Thread.sleep(300)
            shadowOf(Looper.getMainLooper()).idle()
            return vm.playbackLevel.value > 0f
        }
        // Turns background audio off; the assert shows the toggle started on.
        compose.onNodeWithContentDescription("Background audio").performClick()
        assertFalse(vm.backgroundAudio.value)
        // CREATED puts the activity in the background, where the frame must be dropped.
        scenario!!.moveToState(Lifecycle.State.CREATED)
        assertFalse(playedAfterFrame())
        // Back in the foreground, a frame plays again.
        scenario!!.moveToState(Lifecycle.State.RESUMED)
        assertTrue(playedAfterFrame())
    }
}
