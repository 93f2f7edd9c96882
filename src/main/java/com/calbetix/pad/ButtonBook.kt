package com.calbetix.pad

/**
 * Stores the pad's button faces as text: one line each, lines separated by
 * '\n', with tab-separated id, shown flag, "word" or "icon", colour token and
 * big flag.
 */
object ButtonBook {

    // Reserved id: a gap in the grid the editor can move like any face.
    const val LINE = "line"

    fun encode(items: List<ButtonFace>): String = buildString {
        for (item in items) {
            if (item.id.isBlank() || item.id.any(Char::isWhitespace)) continue // Such an id could not be read back from a tab-separated line.
            // An unknown colour is written as the default token.
            val color = if (ChipColors.known(item.color)) item.color else ChipColors.tokens.first()
            if (isNotEmpty()) append('\n')
            append(item.id).append('\t')
            append(if (item.shown) '1' else '0').append('\t')
            append(if (item.word) "word" else "icon").append('\t')
            // Stored by token, not by shade.
            append(color).append('\t')
            append(if (item.big) '1' else '0')
        }
    }

    fun decode(text: String): List<ButtonFace> {
        if (text.isBlank()) return emptyList()
        val result = mutableListOf<ButtonFace>()
        for (line in text.lineSequence()) {
            if (line.isBlank()) continue
            val parts = line.split('\t')
            // Lines with fewer than four fields or a blank id are skipped silently.
            if (parts.size < 4 || parts[0].isBlank()) continue
            val color = if (ChipColors.known(parts[3])) parts[3] else ChipColors.tokens.first()
            // The fifth field is optional; a line with four fields reads as not big.
            val big = parts.getOrNull(4) == "1"
            result += ButtonFace(parts[0], parts[1] == "1", parts[2] == "word", color, big)
        }
        return result
    }

    /** What a fresh pad shows. */
    fun defaults(words: Boolean, hotkeys: List<Hotkey>): List<ButtonFace> =
        BuiltInShortcuts.map { ButtonFace(it.id, true, words, ChipColors.tokens.first()) } +
            hotkeys.map { ButtonFace(it.id, true, words, ChipColors.tokens.first()) }

    /**
     * Folds a stored book into the faces that exist: drops references to what
     * has been removed and duplicates, adds faces the book has never heard of.
     * A book without an escape key gets it placed just before enter.
     */
    fun merge(saved: List<ButtonFace>, hotkeys: List<Hotkey>, words: Boolean = true): List<ButtonFace> {
        val known = BuiltInShortcuts.map { it.id }.toSet() + hotkeys.map { it.id }.toSet()
        val seen = mutableSetOf<String>()
        // The first copy of an id wins; later duplicates and unknown ids are dropped.
        val kept = saved.filter {
            if (it.id == LINE) true // Gaps are always kept.
            else it.id in known && seen.add(it.id)
        }
        val have = kept.map { it.id }.toSet()
        val grown = kept +
            BuiltInShortcuts.filter { it.id !in have }.map { ButtonFace(it.id, true, words, ChipColors.tokens.first()) } +
            hotkeys.filter { it.id !in have }.map { ButtonFace(it.id, true, words, ChipColors.tokens.first()) }
        // esc is moved only when the stored book lacked it, so a kept esc stays where the user put
        // it.
        return if ("esc" in have) grown else beside(grown, "esc", "enter")
    }

    /** Moves the face with [id] to sit just before the face with [anchor]. */
    fun beside(items: List<ButtonFace>, id: String, anchor: String): List<ButtonFace> {
        val from = items.indexOfFirst { it.id == id }
        val at = items.indexOfFirst { it.id == anchor }
        // If either id is absent or the face already sits just before the anchor, the list comes
        // back unchanged.
        if (from < 0 || at < 0 || from == at - 1) return items
        return items.toMutableList().apply {
            val face = removeAt(from)
            // The anchor is looked up again because removing an earlier face shifts it left by
            // one.
            add(indexOfFirst { it.id == anchor }, face)
        }
    }

    /** Sets every face to words or icons; returns the same list when nothing changes. */
    fun applyWords(items: List<ButtonFace>, words: Boolean): List<ButtonFace> =
        if (items.isEmpty() || items.all { it.word == words }) items else items.map { it.copy(word = words) }

    fun move(items: List<ButtonFace>, from: Int, to: Int): List<ButtonFace> {
        if (from !in items.indices || to !in items.indices || from == to) return items
        // to indexes the list after removal: moving 0 to 2 in a,b,c gives b,c,a.
        return items.toMutableList().apply { add(to, removeAt(from)) }
    }
}
