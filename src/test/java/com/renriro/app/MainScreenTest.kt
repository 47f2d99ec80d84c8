/*
 * Walks a user through MainActivity's main screen, from the lobby into channels and back, while
 * one or two client(name) users act on the relay as other people would. Small helpers find nodes
 * by text, by lying inside a dialog or by sitting in a given room's row, and enter joins a room
 * and waits until the view model shows it. Audio runs through Robolectric's shadows. A source
 * provider feeds each AudioRecord a steady level, and a listener on AudioTrack writes records each
 * frame's first sample in played, so the microphone behind a played frame can be read off its
 * value. clearAudio removes both after each test.
 */
package com.renriro.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.media.AudioRecord
import android.net.Uri
import android.util.Base64
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.renriro.app.viewmodel.IntercomViewModel
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.IdentityHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack

/** The main screen as a user goes through it from MainActivity, with other users as second clients. */
class MainScreenTest : AppTestBase() {
    /**
     * Listener calls may come from playback threads while the test counts, so a copy-on-write list
     * is used.
     */
    private val played = CopyOnWriteArrayList<Int>() // first sample of every frame any speaker played
    /**
     * Joins two bytes low-first into a signed 16-bit sample: E8 03 becomes 0x03E8 = 1000. Writes
     * shorter than one sample are skipped.
     */
    private val playListener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ ->
        if (data.size >= 2) played += ((data[0].toInt() and 0xFF) or (data[1].toInt() shl 8)).toShort().toInt()
    }

    /**
     * The source provider and the listener are global to the shadows, so they are removed after
     * every test, failed ones included.
     */
    @After
    fun clearAudio() {
        ShadowAudioRecord.clearSource()
        ShadowAudioTrack.removeAudioDataListener(playListener)
    }

    /**
     * The single resumed activity; single() fails if there is none or more than one.
     */
    private fun activity() = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).single() as MainActivity
    /**
     * Goes through the dispatcher so the screen's back handling runs as it would for the system
     * back key.
     */
    private fun pressBack() = activity().onBackPressedDispatcher.onBackPressed()

    private fun waitText(text: String) = waitFor { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    private fun scrollAndClick(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    /**
     * Text inside a dialog, to tell it apart from the same text behind the dialog, such as a lobby
     * Join.
     */
    private fun inDialog(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog()))
    /**
     * The Join whose parent also holds the room's name, that is, the Join in that room's row.
     */
    private fun joinButton(room: String) = compose.onNode(hasText("Join") and hasParent(hasAnyChild(hasText(room))))
    /**
     * Waits for an admin message and dismisses it.
     */
    private fun okAdminMessage(text: String) { waitText(text); click("OK") }

    /**
     * Waits for the room's row, taps its Join, then waits for the view model to be in id.
     */
    private fun enter(vm: IntercomViewModel, room: String, id: String) {
        waitText(room)
        joinButton(room).performClick()
        waitFor { vm.currentRoom.value == id }
    }

    @Test
    fun joinsFromTheLobbyCreatesWithIconAndPinAndJoinsALockedChannel() {
        val vm = startApp("alice")
        val bob = client("bob")
        // A locked room for the second half of the test, icon star, PIN 9999.
        bob.createRoom("Vault", "star", "9999")

        // Create: name, an icon from the picker, a PIN
        compose.onNodeWithContentDescription("New room").performClick()
        compose.onNodeWithText("Channel Name").performTextInput("Radio Room")
        // The icon button shows the current icon, campaign, and opens the picker.
        click("Icon: campaign")
        compose.onNodeWithContentDescription("kitchen").performClick()
        // The toggle inside the create dialog turns on the PIN field.
        compose.onNode(isToggleable() and hasAnyAncestor(isDialog())).performClick()
        // Typing 43a21, while bob joins with 4321 below, shows the field keeps only digits.
        compose.onNodeWithText("PIN").performTextInput("43a21")
        click("Create")
        // Names become ids, Radio Room to radio_room.
        waitFor { vm.rooms.value.any { it.id == "radio_room" } }
        val radio = vm.rooms.value.first { it.id == "radio_room" }
        assertEquals("kitchen", radio.icon)
        assertTrue(radio.hasPin)
        bob.joinRoom("radio_room", "4321")
        waitFor { bob.currentRoom.value == "radio_room" }

        // The owner joins from the lobby without the PIN and leaves again
        enter(vm, "Radio Room", "radio_room")
        // Inside the channel the talk button shows.
        compose.onNodeWithText("Hold to Talk").assertExists()
        click("Leave Channel")
        waitFor { vm.currentRoom.value == "main_lobby" }

        // A locked channel asks for the PIN; Cancel drops it, Join with it enters
        joinButton("Vault").performClick()
        // Tapping Join on a PIN room without a PIN yields pinRequired.
        waitFor { vm.pinRequired.value == "vault" }
        inDialog("Cancel").performClick()
        // Cancel clears pinRequired, so the second tap below prompts again.
        waitFor { vm.pinRequired.value == null }
        joinButton("Vault").performClick()
        waitText("Channel PIN Required")
        compose.onNodeWithText("PIN").performTextInput("9999")
        // inDialog picks the dialog's Join, not a row's.
        inDialog("Join").performClick()
        waitFor { vm.currentRoom.value == "vault" }
        // The clickable title now shows Vault.
        compose.onNode(hasText("Vault") and hasClickAction()).assertExists()
    }

    @Test
    fun chatsWithTextImagesUnreadCountsAndSavedMessages() {
        val vm = startApp("alice")
        val bob = client("bob")
        bob.createRoom("Ops")
        bob.createRoom("Side")
        bob.joinRoom("ops")
        waitFor { bob.currentRoom.value == "ops" }
        enter(vm, "Ops", "ops")
        // Opens the channel's chat view.
        click("Chat")

        compose.onNodeWithText("Message").performTextInput("hello bob")
        compose.onNodeWithContentDescription("Send").performClick()
        waitFor { bob.messages.value.any { it.username == "alice" && it.message == "hello bob" } }
        bob.sendText("keep this")
        bob.sendText("drop this")
        // Messages arrive in order, so waiting for the second one shows the first as well.
        waitText("drop this")

        // An image from the system picker, sent with a caption
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val uri = Uri.parse("content://test/pic.png")
        // The resolver answers the picked uri with the PNG bytes.
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(png))
        compose.onNodeWithContentDescription("Send image").performClick()
        val picker = shadowOf(activity())
        // Choosing an image is a GET_CONTENT request for a result, answered below with the uri.
        val request = picker.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        picker.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        waitText("Image selected")
        compose.onNodeWithText("Message").performTextInput("a photo")
        compose.onNodeWithContentDescription("Send").performClick()
        // The NO_WRAP base64 of the unchanged PNG bytes is what bob must receive as mediaData.
        val base64 = Base64.encodeToString(png, Base64.NO_WRAP)
        waitFor { bob.messages.value.any { it.mediaType == "image" && it.mediaData == base64 && it.caption == "a photo" } }
        // The sender also sees her own image.
        waitFor { compose.onAllNodes(hasContentDescription("Image from alice")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("a photo").assertExists()

        // Text in another channel counts as unread there
        bob.joinRoom("side")
        waitFor { bob.currentRoom.value == "side" }
        bob.sendText("psst")
        // Counted because alice stays in ops while side gets a message.
        waitFor { vm.unreadCounts.value["side"] == 1 }

        // Save one message, then leave: only the saved one stays and the lobby shows the unread count
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("keep this"))
        // Save is the icon in the same row as the text.
        compose.onNode(hasContentDescription("Save") and hasParent(hasAnyChild(hasText("keep this")))).performClick()
        compose.onNode(hasContentDescription("Unsave") and hasParent(hasAnyChild(hasText("keep this")))).assertExists()
        assertTrue(vm.messages.value.first { it.message == "keep this" }.isSaved)
        click("Leave Channel")
        waitFor { vm.currentRoom.value == "main_lobby" }
        // Leaving drops unsaved messages; only the saved one is kept.
        assertEquals(listOf("keep this"), vm.messages.value.map { it.message })
        // The lobby row for Side shows the unread count 1.
        compose.onNode(hasText("1") and hasParent(hasAnyChild(hasText("Side")))).assertExists()
    }

    @Test
    fun holdToTalkAndVoxCarryAudioBothWays() {
        // Each microphone gives a steady level, 20 ms a frame: the app's first, the second client's second
        val levels = IdentityHashMap<AudioRecord, Short>()
        // The first AudioRecord the provider sees gets 1000 and every later one 3000, keyed by
        // identity so each record keeps its level; the lock guards records set up on different
        // threads.
        ShadowAudioRecord.setSourceProvider { record ->
            val level = synchronized(levels) { levels.getOrPut(record) { (if (levels.isEmpty()) 1000 else 3000).toShort() } }
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(a: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                    // Each read blocks 20 ms, like one real frame, then fills every requested
                    // sample with the level.
                    Thread.sleep(20)
                    a.fill(level, offset, offset + size)
                    return size
                }
            }
        }
        // Both the app's and bob's speakers report here, since the listener is global.
        ShadowAudioTrack.addAudioDataListener(playListener)
        val vm = startApp("alice")
        val bob = client("bob")
        // Started after the app, so bob's microphone is the one that gets 3000.
        bob.startAudio()
        bob.createRoom("Ops")
        bob.joinRoom("ops")
        waitFor { bob.currentRoom.value == "ops" }
        enter(vm, "Ops", "ops")

        // Hold to talk: bob sees alice talking and his speaker plays her frames
        compose.onNodeWithTag("ptt").performTouchInput { down(center) }
        // down with no up keeps the button held.
        waitText("Transmitting")
        waitFor { bob.members.value.any { it.username == "alice" && it.isTalking } }
        // Only alice's microphone yields 1000, so these frames are hers, played on bob's side.
        waitFor { played.count { it == 1000 } >= 5 }
        compose.onNodeWithTag("ptt").performTouchInput { up() }
        waitText("Hold to Talk")
        waitFor { bob.members.value.none { it.isTalking } }

        // Bob talks: the app marks him and plays his frames
        bob.setPttPressed(true)
        waitFor { compose.onAllNodes(hasContentDescription("Talking")).fetchSemanticsNodes().isNotEmpty() }
        // Frames of 3000 come from bob's microphone, played by the app.
        waitFor { played.count { it == 3000 } >= 5 }
        bob.setPttPressed(false)

        // VOX: above the threshold nothing is sent; below it the voice transmits
        compose.onNodeWithTag("vox").performScrollTo().performClick()
        // Both the saved setting and the audio engine must have VOX on.
        waitFor { prefs.voxEnabled && vm.audioEngine.isVoxEnabled }
        Thread.sleep(200)
        // At gain 1 her level is 1000 / 32767, about 0.031, and the threshold in effect at this
        // point keeps it from sending.
        assertFalse(vm.isTransmitting.value)
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.02f) }
        // 0.02 is below about 0.031, so the voice now transmits.
        assertEquals(0.02f, prefs.voxThreshold, 0.001f)
        waitText("Transmitting")
        // Counts her frames so far, then requires five more heard after VOX starts.
        val heard = played.count { it == 1000 }
        waitFor { played.count { it == 1000 } > heard + 5 }
        // Tapping vox again turns it off and returns to hold to talk.
        compose.onNodeWithTag("vox").performScrollTo().performClick()
        waitText("Hold to Talk")
        assertFalse(prefs.voxEnabled)
    }

    @Test
    fun exitDialogDeleteAndPanic() {
        val vm = startApp("alice")
        val bob = client("bob")
        compose.onNodeWithContentDescription("Menu").performClick()
        // Creates from the menu; enter then joins through the lobby row.
        click("Create channel")
        compose.onNodeWithText("Channel Name").performTextInput("Ops")
        click("Create")
        enter(vm, "Ops", "ops")

        // Exit dialog: Stay, then system back and the channel list, then back again
        compose.onNodeWithContentDescription("Back").performClick()
        // Stay closes the exit dialog and keeps the channel.
        click("Stay")
        compose.onNodeWithText("Channel list").assertDoesNotExist()
        // System back opens the same exit dialog.
        pressBack()
        click("Channel list")
        compose.onNodeWithContentDescription("Create channel").assertExists()
        // Back from the channel list returns to the channel.
        pressBack()
        waitText("Hold to Talk")

        // The owner deletes the channel
        compose.onNodeWithContentDescription("Menu").performClick()
        click("Delete channel")
        waitText("Delete Channel")
        click("Delete")
        // The owner is sent to main_lobby, and the room disappears for bob too.
        waitFor { vm.currentRoom.value == "main_lobby" && bob.rooms.value.none { it.id == "ops" } }
        okAdminMessage("Ops was deleted")

        // Panic: five quick taps on the title, Cancel, then again and Wipe
        val title = compose.onNode(hasText("Main Lobby") and hasClickAction())
        // After the delete the tappable title reads Main Lobby; five taps in quick succession open
        // the panic dialog.
        repeat(5) { title.performClick() }
        click("Cancel")
        compose.onNodeWithText("Panic Wipe").assertDoesNotExist()
        repeat(5) { title.performClick() }
        // Wipe alerts others, clears setup and starts an ACTION_DELETE activity; the app still
        // receives its own alert afterwards.
        click("Wipe")
        waitFor { "alice" in bob.panicAlerts.value }
        assertFalse(prefs.isSetupComplete)
        assertEquals(Intent.ACTION_DELETE, shadowOf(app).nextStartedActivity.action)
        waitFor { "alice" in vm.panicAlerts.value }
        compose.onNodeWithContentDescription("Users").performClick()
        // The users panel lists the alert.
        inDialog("Panic alerts").assertExists()
    }

    @Test
    fun ownerUnblocksAndChangesPinAdminUnbansAndClosesTheApp() {
        val vm = startApp("boss")
        val bob = client("bob")
        val carol = client("carol")
        compose.onNodeWithContentDescription("New room").performClick()
        compose.onNodeWithText("Channel Name").performTextInput("Ops")
        click("Create")
        enter(vm, "Ops", "ops")
        bob.joinRoom("ops")
        waitFor { bob.currentRoom.value == "ops" }

        // Block bob from the users panel, then unblock him
        compose.onNodeWithContentDescription("Users").performClick()
        // inDialog picks bob in the users panel.
        inDialog("bob").performClick()
        scrollAndClick("Block from Channel")
        // Blocking also moves bob out of ops.
        waitFor { bob.currentRoom.value == "main_lobby" }
        okAdminMessage("Channel block confirmed: bob")
        // Unblocking is by username, typed into the panel's field.
        compose.onNodeWithText("Username to unblock").performTextInput("bob")
        scrollAndClick("Unblock")
        okAdminMessage("Channel unblock confirmed: bob")

        // Lock the channel with a PIN: bob gets in with it; an empty PIN removes the lock
        compose.onNodeWithText("New PIN (empty removes)").performTextInput("2468")
        // Sets the current channel's PIN to 2468.
        scrollAndClick("Change PIN")
        okAdminMessage("Pin changed confirmed: ops")
        waitFor { vm.rooms.value.first { it.id == "ops" }.hasPin }
        // bob, now unblocked, gets in with the new PIN.
        bob.joinRoom("ops", "2468")
        waitFor { bob.currentRoom.value == "ops" }
        // Clicked with nothing typed, which relies on the field being empty after the first
        // change; the lock is then removed.
        scrollAndClick("Change PIN")
        okAdminMessage("Pin changed confirmed: ops")
        waitFor { !vm.rooms.value.first { it.id == "ops" }.hasPin }

        // Ban carol, then unban her: she can connect again
        inDialog("carol").performScrollTo().performClick()
        scrollAndClick("Ban User")
        // carol is disconnected with a kicked notice.
        waitFor { carol.kickedMessage.value != null }
        okAdminMessage("Ban confirmed: carol")
        compose.onNodeWithText("Username to unban").performTextInput("carol")
        scrollAndClick("Unban")
        okAdminMessage("Unban confirmed: carol")
        // A new carol connects again; the call itself is the check.
        client("carol")

        // Close the app from the exit dialog
        click("Close")
        // With the panel closed, Back opens the exit dialog.
        compose.onNodeWithContentDescription("Back").performClick()
        val main = activity()
        click("Close app")
        // Close app finishes the activity.
        assertTrue(main.isFinishing)
    }
}
