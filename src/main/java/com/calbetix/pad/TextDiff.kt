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

/**
 * Credits backspaces already sent against the ones wanted: returns how many
 * still have to be sent, and how much of the credit is left over.
 */
fun backspaceCredit(alreadySent: Int, wanted: Int): Pair<Int, Int> {
    // For example, 5 sent with 3 wanted gives (0, 2). A negative count sent is treated as zero.
    val sent = alreadySent.coerceAtLeast(0)
    if (wanted <= 0) return 0 to sent
    val credited = minOf(sent, wanted)
    return (wanted - credited) to (sent - credited)
}
