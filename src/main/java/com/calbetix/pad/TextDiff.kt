package com.calbetix.pad

/**
 * Turns watching the soft keyboard edit a field into the keystrokes that
 * replay the edit.
 */
object TextDiff {

    data class Edit(val backspaces: Int, val insert: String)

    /**
     * Only the common prefix is kept. For example "cat" to "cart" gives one backspace, then "rt".
     */
    fun diff(old: String, new: String): Edit {
        val limit = minOf(old.length, new.length)
        var prefix = 0
        while (prefix < limit && old[prefix] == new[prefix]) prefix++
        return Edit(
            backspaces = old.length - prefix,
            insert = new.substring(prefix),
        )
    }
}
