package com.calbetix.pad

/** A shortcut the user wrote down: its [label] and the chord it presses, the modifier evdev codes
 *  in [mods] plus one base evdev [key]. */
data class Hotkey(val id: String, val label: String, val mods: List<Int>, val key: Int)

/**
 * Stores the user's hotkeys as text, as ButtonBook stores faces: one line each, lines separated by
 * '\n', with tab-separated id, label, comma-separated modifier codes and key code.
 */
object HotkeyBook {
    private val MODIFIERS = mapOf(
        "ctrl" to Evdev.LEFTCTRL, "control" to Evdev.LEFTCTRL,
        "shift" to Evdev.LEFTSHIFT,
        "alt" to Evdev.LEFTALT,
        "super" to Evdev.LEFTMETA, "meta" to Evdev.LEFTMETA, "win" to Evdev.LEFTMETA,
    )

    fun encode(items: List<Hotkey>): String = items
        .filter { it.id.isNotBlank() && it.id.none(Char::isWhitespace) }
        .joinToString("\n") {
            listOf(it.id, it.label.replace('\t', ' ').replace('\n', ' '), it.mods.joinToString(","), it.key)
                .joinToString("\t")
        }

    /** Lines with fewer than four fields, a blank id or codes that are not numbers are skipped. */
    fun decode(text: String): List<Hotkey> = text.lineSequence().mapNotNull { line ->
        val parts = line.split('\t')
        if (parts.size < 4 || parts[0].isBlank()) return@mapNotNull null
        val key = parts[3].toIntOrNull() ?: return@mapNotNull null
        val mods = parts[2].split(',').filter { it.isNotEmpty() }.map { it.toIntOrNull() ?: return@mapNotNull null }
        Hotkey(parts[0], parts[1], mods, key)
    }.toList()

    /** Reads a chord such as "Ctrl+Shift+K": modifier names, then one key Evdev can name.
     *  Null when any part is unknown. */
    fun chord(text: String): Pair<List<Int>, Int>? {
        val parts = text.split('+').map { it.trim() }
        if (parts.any { it.isEmpty() }) return null
        val mods = parts.dropLast(1).map { MODIFIERS[it.lowercase()] ?: return null }
        val key = Evdev.keyFromName(parts.last()) ?: return null
        return mods.distinct() to key
    }
}
