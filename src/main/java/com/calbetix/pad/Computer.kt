package com.calbetix.pad

/** A computer the pad can connect to: where it listens, what it is called,
 *  and its pairing token and fingerprint once paired. */
data class Computer(
    val name: String,
    val host: String,
    val port: Int,
    val token: String? = null,
    val fingerprint: String? = null,
) {
    /**
     * Both token and fingerprint must be non-blank; either alone is not paired.
     */
    val paired: Boolean get() = !token.isNullOrBlank() && !fingerprint.isNullOrBlank()
}
