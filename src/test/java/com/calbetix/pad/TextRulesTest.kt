/*
 * Plain JVM checks, with no Robolectric, of the hotkey line format, chord parsing, joining
 * dictated words, and turning an edit into backspaces plus typed text.
 */
package com.calbetix.pad

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TextRulesTest {
    @Test
    fun roundTripKeepsHotkeysAndSkipsBadLines() {
        val keys = listOf(Hotkey("hk-1", "Mic\toff", listOf(29, 42), 37), Hotkey("hk-2", "Enter", emptyList(), 28))
        // A tab in a label comes back as a space, because tabs separate the fields.
        assertEquals(listOf(keys[0].copy(label = "Mic off"), keys[1]), HotkeyBook.decode(HotkeyBook.encode(keys)))
        assertEquals(emptyList<Hotkey>(), HotkeyBook.encode(listOf(Hotkey("has space", "x", emptyList(), 1))).let(HotkeyBook::decode))
        // Only the first line survives. The others have an empty id, a modifier that is not a
        // number, a key that is not a number, or no key.
        val text = "hk-1\tA\t29\t30\n\thidden\t\t1\nhk-3\tB\tctrl\t30\nhk-4\tC\t\tx\nhk-5\tD\t"
        assertEquals(listOf(Hotkey("hk-1", "A", listOf(29), 30)), HotkeyBook.decode(text))
    }

    @Test
    fun chordReadsModifierNamesAndOneKey() {
        assertEquals(listOf(29, 42) to 37, HotkeyBook.chord("Ctrl+Shift+K"))
        assertEquals(listOf(125) to Evdev.F5, HotkeyBook.chord("super + f5"))
        assertEquals(Evdev.chordLabel(listOf(29, 42), 37), "Ctrl+Shift+K")
        assertNull(HotkeyBook.chord("Ctrl+Hyper+K"))
        assertNull(HotkeyBook.chord("Ctrl+"))
        assertNull(HotkeyBook.chord("Ctrl+;"))
    }

    @Test
    fun joinAddsSpokenWordsWithOneSpace() {
        assertEquals("hello world", GroqWhisper.join("hello", " world "))
        assertEquals("hello world", GroqWhisper.join("hello ", "world"))
        assertEquals("world", GroqWhisper.join("", "world"))
        assertEquals("hello", GroqWhisper.join("hello", "  "))
    }

    @Test
    fun editsBecomeBackspacesAndTextAndCreditCoversSentBackspaces() {
        // cat to cart keeps the prefix ca, so one backspace removes t and then rt is typed.
        assertEquals(TextDiff.Edit(1, "rt"), TextDiff.diff("cat", "cart"))
        assertEquals(TextDiff.Edit(3, ""), TextDiff.diff("abc", ""))
        assertEquals(0 to 2, backspaceCredit(5, 3))
        assertEquals(2 to 0, backspaceCredit(-1, 2))
        assertEquals(0 to 3, backspaceCredit(3, 0))
        val keys = BackspaceKeys().apply { sent = 1 }
        // One backspace already marked as sent is used up first, so this take yields 1 and the
        // next yields the full 2.
        assertEquals(1, keys.take(2))
        assertEquals(2, keys.take(2))
    }
}
