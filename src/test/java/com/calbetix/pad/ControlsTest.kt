/*
 * Pairs with a local computer and checks the lines it prints for grid chips, hotkeys, power
 * actions and the keyboard row.
 */
package com.calbetix.pad

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ControlsTest : PadTestBase() {
    @Test
    fun gridChipsHotkeysAndTheKeyboardRowReachTheComputer() {
        pair()
        model.saveHotkey(Hotkey("hk-1", "Mute mic", listOf(Evdev.LEFTCTRL, Evdev.LEFTSHIFT), 37))
        rule.onNodeWithText("Controls").performClick()
        rule.onNodeWithContentDescription("Refresh").performClick()
        // A chord presses its modifier, presses and releases the key, then releases the modifier.
        expect("key 29 Ctrl down", "key 19 R down", "key 19 R up", "key 29 Ctrl up")
        var from = lines.size
        rule.onNodeWithText("Mute mic").performClick()
        // Modifiers go down in the listed order and come up in reverse.
        expect("key 29 Ctrl down", "key 42 Shift down", "key 37 K down", "key 37 K up", "key 42 Shift up", "key 29 Ctrl up", from = from)

        // The first Shut down is cancelled; the count below proves that it sent nothing.
        rule.onNodeWithContentDescription("Shut down").performClick()
        rule.onNodeWithText("Cancel").performClick()
        rule.onNodeWithContentDescription("Shut down").performClick()
        // Matches only the dialog's button, since the chip with the same description is also on
        // screen.
        rule.onNode(hasText("Shut down") and hasAnyAncestor(isDialog())).performClick()
        expect("power 4 shut down")
        assertEquals(1, lines.count { it.startsWith("power") })

        from = lines.size
        rule.onNodeWithTag("face:grok").performClick()
        // This face types its text and then presses and releases Enter.
        expect("text \"grok\"", "key 28 Enter down", "key 28 Enter up", from = from)
        rule.onNodeWithText("Hide").performClick()
        rule.onNodeWithTag("face:grok").assertDoesNotExist()
    }

    @Test
    fun aRefusedPowerActionShowsTheComputersReasonUntilDismissed() {
        // Must be set before pair, because the computer is created lazily on first use and reads
        // the flag then.
        power = false
        pair()
        rule.onNodeWithText("Controls").performClick()
        rule.onNodeWithTag("face:lock").performClick()
        // The refusal message stays until dismissed, and a second refusal shows it again.
        awaitText("This computer does not allow lock.")
        rule.onNodeWithText("Dismiss").performClick()
        rule.onNodeWithText("This computer does not allow lock.").assertDoesNotExist()
        rule.onNodeWithTag("face:lock").performClick()
        awaitText("This computer does not allow lock.")
    }

    @Test
    fun chordLeavesHeldModifiersHeld() {
        pair()
        model.toggleSticky(Evdev.LEFTCTRL)
        expect("key 29 Ctrl down")
        val from = lines.size
        // Ctrl is already held: the first chord neither presses nor releases it. The second chord
        // uses Ctrl as its key, so Ctrl is released and pressed again inside Shift and stays held
        // afterwards.
        model.chord(listOf(Evdev.LEFTCTRL, Evdev.LEFTSHIFT), 37)
        model.chord(listOf(Evdev.LEFTSHIFT), Evdev.LEFTCTRL)
        val sent = listOf("key 42 Shift down", "key 37 K down", "key 37 K up", "key 42 Shift up",
            "key 42 Shift down", "key 29 Ctrl up", "key 29 Ctrl down", "key 42 Shift up")
        rule.waitUntil(5_000) { lines.size - from >= sent.size }
        assertEquals(sent, lines.drop(from))
    }
}
