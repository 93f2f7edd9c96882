package com.calbetix.pad

/** A computer the app has seen, by name, host and port. */
data class SeenComputer(val name: String, val host: String, val port: Int)
