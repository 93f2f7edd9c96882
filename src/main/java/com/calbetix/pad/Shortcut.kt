package com.calbetix.pad

/** A named chord: the modifier evdev codes in [mods] plus one base evdev [key]; [keys] is the
 *  chord's printed label. [word] and the optional [mark] and [icon] are how it is shown. */
data class Shortcut(
    val id: String,
    val name: String,
    val word: String,
    val mark: String?,
    val icon: ShortcutIcon?,
    val mods: List<Int>,
    val key: Int,
) {
    /**
     * Computed from mods and key on every read, so it never drifts; being outside the constructor,
     * equals ignores it.
     */
    val keys: String get() = Evdev.chordLabel(mods, key)
}
