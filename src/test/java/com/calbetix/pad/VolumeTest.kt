package com.calbetix.pad

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VolumeTest : PadTestBase() {
    @Test
    fun draggingTheSliderSetsTheComputersVolumeAndMuteToggles() {
        pair()
        awaitText("50%")
        rule.onNodeWithTag("volume").performTouchInput {
            down(Offset(width * 0.25f, centerY))
            moveTo(Offset(width * 0.5f, centerY))
            moveTo(Offset(width * 0.8f, centerY))
            up()
        }
        expect("volume 80%")
        awaitText("80%")
        rule.onNodeWithText("Mute").performClick()
        expect("volume 80% muted")
        awaitText("Unmute")
        val from = lines.size
        rule.onNodeWithText("Unmute").performClick()
        expect("volume 80%", from = from)
        model.setVolume(150)
        expect("volume 100%")
    }

    @Test
    fun withoutAMixerTheVolumeKeysAreTapped() {
        mixer = false
        pair()
        rule.onNodeWithText("Volume keys").assertExists()
        rule.onNodeWithText("+").performClick()
        expect("key 115 Volume up down", "key 115 Volume up up")
        rule.onNodeWithText("Mute").performClick()
        expect("key 113 Mute down", "key 113 Mute up")
        val from = lines.size
        rule.onNodeWithTag("volume").performTouchInput {
            down(Offset(width * 0.5f, centerY)); moveTo(Offset(width * 0.38f, centerY)); up()
        }
        expect("key 114 Volume down down", "key 114 Volume down up", "key 114 Volume down down", from = from)
        val before = lines.size
        model.nudgeVolume(-20)
        rule.waitUntil(5_000) { lines.size - before >= 16 }
        // Nudging by -20 gives eight Volume down taps, each a down line and an up line, hence the
        // wait for 16 lines.
        assertEquals(8, lines.drop(before).count { it == "key 114 Volume down down" })
    }

    @Test
    fun theThumbFollowsTheFingerThenTheHeldValueThenTheReport() {
        assertEquals(30f, VolumeSlider.thumb(known = false, percent = 0, dragging = true, finger = 30f))
        assertNull(VolumeSlider.thumb(known = false, percent = 40, dragging = false, finger = 30f, held = 35f))
        // The thumb follows a dragging finger first, then a held value once the level is known,
        // then the reported percent. An unknown level with no drag shows no thumb.
        assertEquals(35f, VolumeSlider.thumb(known = true, percent = 40, dragging = false, finger = 30f, held = 35f))
        assertEquals(40f, VolumeSlider.thumb(known = true, percent = 40, dragging = false, finger = 30f))
        assertEquals(2 to 2f, VolumeKeys.steps(0f, 12f))
        assertEquals(-1 to -2f, VolumeKeys.steps(-3f, -4f))
        // The second part is what remains after whole steps: 12 from 0 gives 2 steps with 2 over,
        // and -4 on -3 gives -1 step with -2 over. A zero step size gives no steps and keeps 1.
        assertEquals(0 to 1f, VolumeKeys.steps(1f, 9f, perStep = 0f))
    }
}
