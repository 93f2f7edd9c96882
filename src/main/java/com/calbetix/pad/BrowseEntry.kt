package com.calbetix.pad

/** One result of browsing. */
data class BrowseEntry(
    val name: String,
    val host: String,
    val port: Int,
    val saved: Boolean,
    val paired: Boolean,
    /** Host and port used to remove the entry; null when it cannot be removed. */
    val removeHost: String? = null,
    val removePort: Int? = null,
)
