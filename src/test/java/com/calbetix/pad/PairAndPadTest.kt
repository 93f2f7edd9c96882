/*
 * Runs the whole app on Robolectric through PadTestBase. The first test pairs, then drives the
 * trackpad, hardware keys and cursor bar, and checks the lines in ComputerStandIn's print format
 * that each sent frame produces. The second test closes and relaunches the activity, then counts
 * pairing-code lines to show that the stored token is reused.
 */
package com.calbetix.pad

import android.view.KeyEvent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PairAndPadTest : PadTestBase() {
    @Test
    fun pairsWithTheCodeThenTrackpadAndKeysReachTheComputer() {
        pair()
        val pad = rule.onNodeWithTag("trackpad")
        pad.performTouchInput { down(center); up() }
        expect("button left down", "button left up")
        pad.performTouchInput {
            // Two pointers 80 px apart, going down and up together, make a two-finger tap, which
            // is expected as a right click.
            down(0, center); down(1, center + Offset(80f, 0f)); up(0); up(1)
        }
        expect("button right down", "button right up")
        val before = lines.size
        pad.performTouchInput { down(center); repeat(10) { moveBy(Offset(20f, 0f)) }; up() }
        rule.waitUntil(5_000) { lines.drop(before).any { it.startsWith("move dx=") } }

        scenario.onActivity { a ->
            assertTrue(a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)))
            // The last argument is a repeat count of 1. The event is still consumed, but the check
            // below that exactly one A down line was printed shows the repeat is not sent on.
            assertTrue(a.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 1)))
            assertTrue(a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)))
        }
        expect("key 30 A down", "key 30 A up")
        assertEquals(1, lines.count { it == "key 30 A down" })
        rule.onNodeWithTag("cursor").performClick()
        assertFalse(model.consumeKey(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B)))
    }

    @Test
    fun reopeningReconnectsWithTheStoredTokenWithoutACode() {
        pair()
        scenario.close()
        launch()
        awaitText("Live")
        assertEquals(1, lines.count { it.startsWith("pairing code") })
    }
}
