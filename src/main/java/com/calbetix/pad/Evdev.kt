/*
 * Translates between three key vocabularies: Android KeyEvent codes and short textual names both
 * resolve to Linux evdev codes, and evdev codes resolve back to display labels. The letter table
 * is shared by all three paths, indexed by offset from 'a', so changing one entry changes input
 * and labels together. Digits use arithmetic rather than constants: 0 maps to 11, and 1 to 9 map
 * to 2 to 10.
 */
package com.calbetix.pad

import android.view.KeyEvent

// evdev key codes (linux/input-event-codes.h).
object Evdev {
    /**
     * Constants cover only the codes referenced by name below; other evdev codes appear as
     * literals in the mapping functions.
     */
    const val ESC = 1; const val BACKSPACE = 14; const val TAB = 15; const val ENTER = 28
    const val A = 30; const val D = 32; const val F = 33; const val G = 34
    const val Q = 16; const val W = 17; const val R = 19; const val T = 20
    const val COMMA = 51; const val PERIOD = 52

    const val SPACE = 57
    const val F1 = 59; const val F5 = 63; const val F11 = 87; const val F12 = 88
    const val LEFTCTRL = 29; const val LEFTSHIFT = 42; const val LEFTALT = 56; const val LEFTMETA = 125
    const val HOME = 102; const val UP = 103; const val PAGEUP = 104; const val LEFT = 105
    const val RIGHT = 106; const val END = 107; const val DOWN = 108; const val PAGEDOWN = 109
    const val DELETE = 111; const val RIGHTALT = 100
    const val MUTE = 113; const val VOLUMEDOWN = 114; const val VOLUMEUP = 115
    const val NEXT = 163; const val PLAYPAUSE = 164; const val PREV = 165

    /**
     * Evdev code for each letter, with position 0 for a through 25 for z; label searches it in
     * reverse, so entries must stay distinct.
     */
    private val LETTERS = intArrayOf(
        30,48,46,32,18,33,34,35,23,36,37,38,50,49,24,25,16,19,31,20,
        22,47,17,45,21,44,
    ) // a..z

    // Android key code → evdev code, or null when unmapped.
    fun fromAndroid(keyCode: Int): Int? = when (keyCode) {
        KeyEvent.KEYCODE_ESCAPE -> ESC
        KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER -> ENTER
        KeyEvent.KEYCODE_DEL -> BACKSPACE
        KeyEvent.KEYCODE_TAB -> TAB
        KeyEvent.KEYCODE_SPACE -> SPACE
        KeyEvent.KEYCODE_DPAD_UP -> UP
        KeyEvent.KEYCODE_DPAD_DOWN -> DOWN
        KeyEvent.KEYCODE_DPAD_LEFT -> LEFT
        KeyEvent.KEYCODE_DPAD_RIGHT -> RIGHT
        KeyEvent.KEYCODE_MOVE_HOME -> HOME
        KeyEvent.KEYCODE_MOVE_END -> END
        KeyEvent.KEYCODE_PAGE_UP -> PAGEUP
        KeyEvent.KEYCODE_PAGE_DOWN -> PAGEDOWN
        KeyEvent.KEYCODE_FORWARD_DEL -> DELETE
        // Left and right Ctrl, Shift and Meta collapse onto the left code, while right Alt keeps
        // its own code.
        KeyEvent.KEYCODE_CTRL_LEFT, KeyEvent.KEYCODE_CTRL_RIGHT -> LEFTCTRL
        KeyEvent.KEYCODE_SHIFT_LEFT, KeyEvent.KEYCODE_SHIFT_RIGHT -> LEFTSHIFT
        KeyEvent.KEYCODE_ALT_LEFT -> LEFTALT
        KeyEvent.KEYCODE_ALT_RIGHT -> RIGHTALT
        KeyEvent.KEYCODE_META_LEFT, KeyEvent.KEYCODE_META_RIGHT -> LEFTMETA
        KeyEvent.KEYCODE_VOLUME_UP -> VOLUMEUP
        KeyEvent.KEYCODE_VOLUME_DOWN -> VOLUMEDOWN
        KeyEvent.KEYCODE_VOLUME_MUTE -> MUTE
        KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> PLAYPAUSE
        KeyEvent.KEYCODE_F5 -> F5
        KeyEvent.KEYCODE_F11 -> F11
        else -> {
            // Android letter codes are contiguous from KEYCODE_A, so the offset indexes LETTERS
            // directly: KEYCODE_C gives offset 2 and LETTERS[2]. Any code below A gives a negative
            // offset and falls through to the checks below.
            val i = keyCode - KeyEvent.KEYCODE_A
            when {
                i in 0..25 -> LETTERS[i]
                keyCode == KeyEvent.KEYCODE_0 -> 11
                // KEYCODE_5 is four past KEYCODE_1, so it maps to 2 + 4 = 6.
                keyCode in KeyEvent.KEYCODE_1..KeyEvent.KEYCODE_9 -> 2 + (keyCode - KeyEvent.KEYCODE_1)
                keyCode == KeyEvent.KEYCODE_COMMA -> COMMA
                keyCode == KeyEvent.KEYCODE_PERIOD -> PERIOD
                keyCode == KeyEvent.KEYCODE_SLASH -> 53
                keyCode == KeyEvent.KEYCODE_MINUS -> 12
                keyCode == KeyEvent.KEYCODE_EQUALS -> 13
                keyCode == KeyEvent.KEYCODE_LEFT_BRACKET -> 26
                keyCode == KeyEvent.KEYCODE_RIGHT_BRACKET -> 27
                keyCode == KeyEvent.KEYCODE_SEMICOLON -> 39
                keyCode == KeyEvent.KEYCODE_APOSTROPHE -> 40
                keyCode == KeyEvent.KEYCODE_BACKSLASH -> 43
                keyCode == KeyEvent.KEYCODE_GRAVE -> 41
                else -> null
            }
        }
    }

    /** Key name ("enter", "k", "f5") → evdev. */
    fun keyFromName(raw: String): Int? = when (raw.trim().lowercase()) {
        "enter", "return" -> ENTER
        "esc", "escape" -> ESC
        "tab" -> TAB
        "space" -> SPACE
        "backspace", "bksp" -> BACKSPACE
        "delete", "del" -> DELETE
        "up" -> UP; "down" -> DOWN; "left" -> LEFT; "right" -> RIGHT
        "home" -> HOME; "end" -> END
        "pgup" -> PAGEUP; "pgdn" -> PAGEDOWN
        "f1" -> F1; "f2" -> 60; "f3" -> 61; "f4" -> 62; "f5" -> F5
        "f6" -> 64; "f7" -> 65; "f8" -> 66; "f9" -> 67; "f10" -> 68
        "f11" -> F11; "f12" -> F12
        "play", "pause", "playpause" -> PLAYPAUSE
        "next", "nextsong" -> NEXT
        "prev", "previous", "prevsong" -> PREV
        else -> raw.trim().lowercase().takeIf { it.length == 1 }?.let {
            // Only a one-character name reaches here, already trimmed and lowercased, so " K "
            // resolves through LETTERS like "k"; other characters, including punctuation, give
            // null.
            val c = it[0]
            when {
                c in 'a'..'z' -> LETTERS[c - 'a']
                c == '0' -> 11
                c in '1'..'9' -> 2 + (c - '1')
                else -> null
            }
        }
    }

    /** Human label for a single key code. */
    fun label(code: Int): String = when {
        // Letters are tested first, by reverse lookup in LETTERS, then digits: 11 is "0", and
        // 2..10 print one less, so 6 gives "5".
        LETTERS.indexOf(code) >= 0 -> ('A' + LETTERS.indexOf(code)).toString()
        code == 11 -> "0"
        code in 2..10 -> (code - 1).toString()
        // 59..68 is the F1..F10 run, so 63 gives "F5"; F11 and F12 lie outside it and are matched
        // by name below.
        code in 59..68 -> "F${code - 58}"
        else -> when (code) {
            // Both Alt codes share one label, so a label alone cannot tell them apart.
            LEFTCTRL -> "Ctrl"; LEFTSHIFT -> "Shift"; LEFTALT, RIGHTALT -> "Alt"; LEFTMETA -> "Super"
            ENTER -> "Enter"; ESC -> "Esc"; TAB -> "Tab"; SPACE -> "Space"; BACKSPACE -> "Backspace"
            DELETE -> "Delete"; UP -> "Up"; DOWN -> "Down"; LEFT -> "Left"; RIGHT -> "Right"
            HOME -> "Home"; END -> "End"; PAGEUP -> "Page up"; PAGEDOWN -> "Page down"
            F11 -> "F11"; F12 -> "F12"
            MUTE -> "Mute"; VOLUMEUP -> "Volume up"; VOLUMEDOWN -> "Volume down"
            PLAYPAUSE -> "Play"; NEXT -> "Next"; PREV -> "Previous"
            // Only comma and period have labels; other punctuation falls to the generic "Key n"
            // text.
            COMMA -> ","; PERIOD -> "."
            else -> "Key $code"
        }
    }

    /** A chord of optional modifiers + one key, e.g. [Ctrl, Shift] + K → "Ctrl+Shift+K". */
    fun chordLabel(mods: List<Int>, key: Int): String =
        (listOf(LEFTCTRL, LEFTSHIFT, LEFTALT, LEFTMETA)
            .filter { it in mods }.map { label(it) } + label(key)).joinToString("+")
}
