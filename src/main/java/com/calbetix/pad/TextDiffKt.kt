@file:JvmName("TextDiffKt")

package com.calbetix.pad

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
