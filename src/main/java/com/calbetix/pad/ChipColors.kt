package com.calbetix.pad

/** The colour tokens a button face can take; the first is the default. */
object ChipColors {
    /**
     * Order matters: ButtonBook substitutes the first token for unknown colours.
     */
    val tokens = listOf("surface", "blue", "amber", "red", "green", "teal", "purple", "night")

    fun known(token: String) = token in tokens
}
