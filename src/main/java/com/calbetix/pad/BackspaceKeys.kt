package com.calbetix.pad

/** Counts the backspaces already sent and hands out credit for more. */
class BackspaceKeys {
    var sent = 0

    fun take(wanted: Int): Int {
        val (granted, next) = backspaceCredit(sent, wanted)
        // sent carries forward what backspaceCredit returns, so the next take starts from it.
        sent = next
        return granted
    }
}
