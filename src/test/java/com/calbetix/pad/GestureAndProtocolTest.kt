/*
 * Drives GestureMachine with touches at chosen times and checks the actions it returns, then
 * checks Protocol's frame encoding, reading and server decoding.
 */
package com.calbetix.pad

import com.calbetix.pad.GestureMachine.Action
import java.io.ByteArrayInputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class GestureAndProtocolTest {
    /**
     * A 10 px slop before movement counts, and 48 px of two-finger travel per scroll notch.
     */
    private val m = GestureMachine(slop = 10f, scrollPxPerNotch = 48f)

    @Test
    fun longPressHoldsTheButtonWhileTheFingerDrags() {
        m.onDown(1, 0f, 0f, 0)
        // A finger down at time 0 asks for a long-press alarm at 380, and one millisecond earlier
        // does nothing.
        assertEquals(380L, m.nextAlarm())
        assertEquals(emptyList<Action>(), m.alarm(379))
        assertEquals(listOf(Action.Button(0, true)), m.alarm(380))
        // After the long press the button stays down while the finger moves, and lifting releases
        // it.
        assertEquals(listOf(Action.Move(3f, 0f)), m.onMove(1, 3f, 0f, 400))
        assertEquals(listOf(Action.Button(0, false)), m.onUp(1, 500))
    }

    @Test
    fun slowOrTravelledTouchesDoNotClick() {
        m.onDown(1, 0f, 0f, 0)
        // The first 5 px stays within the slop and yields nothing; the next move reports 10, and
        // after that no long-press alarm is pending.
        assertEquals(emptyList<Action>(), m.onMove(1, 5f, 0f, 10))
        assertEquals(listOf(Action.Move(10f, 0f)), m.onMove(1, 15f, 0f, 20))
        assertNull(m.nextAlarm())
        assertEquals(emptyList<Action>(), m.onUp(1, 30))
        m.onDown(2, 0f, 0f, 100)
        // A still touch held for 221 ms doesn't click when lifted.
        assertEquals(emptyList<Action>(), m.onUp(2, 321))
    }

    @Test
    fun twoFingersScrollInNotchesAndThreeFingersMiddleClick() {
        m.onDown(1, 0f, 0f, 0); m.onDown(2, 20f, 0f, 0)
        assertEquals(emptyList<Action>(), m.onMove(1, 0f, 8f, 10))
        // The centroid moves 8 (within the slop), then 50 and 50 more: a notch each, inverted.
        m.onMove(2, 20f, 8f, 20)
        assertEquals(listOf(Action.Scroll(-1, 0), Action.Scroll(-1, 0)), m.onMove(1, 0f, 108f, 30) + m.onMove(2, 20f, 108f, 40))
        assertEquals(emptyList<Action>(), m.onUp(1, 50) + m.onUp(2, 60))
        m.onDown(1, 0f, 0f, 100); m.onDown(2, 10f, 0f, 100); m.onDown(3, 20f, 0f, 100)
        // Lifting one of three fingers gives a middle press and release at once, and the remaining
        // lifts add nothing.
        assertEquals(listOf(Action.Button(2, true), Action.Button(2, false)), m.onUp(3, 150))
        assertEquals(emptyList<Action>(), m.onUp(2, 160) + m.onUp(1, 170))
    }

    @Test
    fun framesCarryLittleEndianPayloads() {
        // Each encoded message is compared byte for byte with the expected frame.
        assertArrayEquals(byteArrayOf(4, 0, 0, 0, 5, -3, -1, 2, 0), Protocol.encode(Protocol.Client.MouseMove(-3, 2)))
        assertArrayEquals(byteArrayOf(1, 0, 0, 0, 13, -100), Protocol.encode(Protocol.Client.VolumeStep(-250)))
        val frame = Protocol.readFrame(ByteArrayInputStream(byteArrayOf(2, 0, 0, 0, 9, 40, 1)))!!
        assertEquals(Protocol.Server.Volume(40, true), Protocol.decodeServer(frame.first, frame.second))
        assertEquals(Protocol.Server.Hello(1, "PC"), Protocol.decodeServer(1, byteArrayOf(1, 0, 'P'.code.toByte(), 'C'.code.toByte())))
        // A stream that ends before the frame is complete reads as null.
        assertNull(Protocol.readFrame(ByteArrayInputStream(byteArrayOf(3, 0, 0, 0, 9, 40))))
        // A malformed header throws rather than returning null, and so does an unknown server
        // type.
        assertThrows(IllegalArgumentException::class.java) { Protocol.readFrame(ByteArrayInputStream(byteArrayOf(1, 0, 1, 0, 9))) }
        assertThrows(IllegalArgumentException::class.java) { Protocol.decodeServer(42, ByteArray(0)) }
    }
}
