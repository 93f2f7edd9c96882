package com.calbetix.pad

import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * Checks that ButtonBook merges a saved layout with the known buttons and hotkeys, and round-trips
 * its text form, and that PcBook keeps its pinned tail.
 */
class BooksTest {
    private fun face(id: String, shown: Boolean = true) = ButtonFace(id, shown, false, "surface")

    @Test
    fun buttonBookMergeDropsTheUnknownAndAddsTheMissing() {
        val hotkey = Hotkey("hk-1", "Mic", listOf(29), 37)
        val saved = listOf(face("enter"), face("gone"), face("line"), face("enter", false), face("line"))
        val merged = ButtonBook.merge(saved, listOf(hotkey), words = true)
        // The unknown id and the second "enter" are dropped, while both line breaks are kept.
        assertEquals(listOf("esc", "enter", "line", "line"), merged.take(4).map { it.id })
        // Expects every built-in shortcut, the one hotkey and the two line breaks.
        assertEquals(BuiltInShortcuts.size + 1 + 2, merged.size)
        assertEquals(ButtonFace("hk-1", true, true, "surface"), merged.last())
        val text = ButtonBook.encode(listOf(ButtonFace("a", false, true, "amber", big = true), ButtonFace("b c", true, true, "red"), face("x").copy(color = "pink")))
        // The id with a space and the malformed lines are dropped, and the unknown colour "pink"
        // decodes as "surface".
        assertEquals(listOf(ButtonFace("a", false, true, "amber", true), face("x")), ButtonBook.decode(text + "\nshort\tline\n\t1\tword\tred"))
    }

    @Test
    fun pcBookKeepsItsTailPinnedAndClampsMovesBeforeIt() {
        val pinned = PcBook.merge(listOf(face("grok"), face("lock"), face("quit"), face("nope"), face("lock")))
        assertEquals(listOf("quit", "terminal", "grok"), pinned.takeLast(3).map { it.id })
        assertEquals("lock", pinned.first().id)
        val movable = pinned.size - 3
        // Moving the first button far past the end clamps it to just before the pinned three.
        val moved = PcBook.move(pinned, 0, 99)
        assertEquals("lock", moved[movable - 1].id)
        // Moving a pinned button leaves the list unchanged.
        assertEquals(pinned, PcBook.move(pinned, movable, 0))
    }
}
