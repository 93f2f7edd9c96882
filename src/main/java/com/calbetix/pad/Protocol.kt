/*
 * Defines the messages exchanged with the server and converts them to and from length-prefixed
 * little-endian frames. Outgoing messages go through encode, which builds each payload with the
 * byte helpers at the bottom and wraps it with frame. Incoming bytes go through readFrame, which
 * yields a (type, payload) pair for decodeServer. Client and server type numbers overlap, so a
 * type byte only means something once its direction is known. Nothing here holds state between
 * calls.
 */
package com.calbetix.pad

import java.io.InputStream

/**
 * Wire protocol.
 *
 * Every frame is: `u32 LE length | u8 type | payload`. Multi-byte integers are
 * little-endian, strings are UTF-8, and there are no separators.
 */
object Protocol {

    const val VERSION = 1
    const val DEFAULT_PORT = 47631

    /** Largest payload accepted from the server; guards against a corrupted header. */
    const val MAX_PAYLOAD = 64 * 1024

    // -- Client -> server (1..16) --------------------------------------------

    sealed class Client {
        data class Hello(val version: Int, val id: ByteArray, val name: String) : Client()
        data object Pair : Client()
        /** The pairing code the user typed, sent as a u32. */
        data class PairCode(val code: Int) : Client()
        data class Auth(val token: ByteArray) : Client()

        data class MouseMove(val dx: Int, val dy: Int) : Client()
        data class MouseButton(val button: Int, val action: Int) : Client()
        data class Scroll(val vertical: Int, val horizontal: Int) : Client()

        data class Key(val code: Int, val action: Int) : Client()
        data class Text(val text: String) : Client()
        data class Paste(val text: String) : Client()

        data class Ping(val nonce: Long) : Client()
        data object Bye : Client()

        /** Absolute 0..100. */
        data class VolumeSet(val percent: Int) : Client()
        /** Signed increment, clamped to -100..100 on the wire. */
        data class VolumeStep(val delta: Int) : Client()
        data object Mute : Client()
        /** Power action code, sent as a single byte. */
        data class Power(val action: Int) : Client()
    }

    // -- Server -> client (1..10) --------------------------------------------

    sealed class Server {
        data class Hello(val version: Int, val name: String) : Server()
        data object NeedCode : Server()
        data class PairOk(val token: ByteArray) : Server()
        /** Reason, one of [PAIR_WRONG], [PAIR_EXPIRED] or [PAIR_LIMITED]. */
        data class PairFail(val reason: Int) : Server()
        data object AuthOk : Server()
        data object AuthFail : Server()
        data class Pong(val nonce: Long) : Server()
        data class Error(val text: String) : Server()
        /** Current system volume, `(percent, muted)`. */
        data class Volume(val percent: Int, val muted: Boolean) : Server()
        /** A power action failed; carries the server's message. */
        data class PowerFail(val text: String) : Server()
    }

    /** The pairing code was wrong. */
    const val PAIR_WRONG = 1
    /** The pairing code expired. */
    const val PAIR_EXPIRED = 2
    /** Too many wrong attempts. */
    const val PAIR_LIMITED = 3

    /**
     * Client codes run 1..16 and server codes run 1..10, so values repeat, for example HELLO and
     * HELLO_ACK are both 1. encode uses only the client codes and decodeServer only the server
     * codes.
     */
    private object T {
        const val HELLO = 1
        const val PAIR = 2; const val PAIR_CODE = 3; const val AUTH = 4
        const val MOUSE_MOVE = 5; const val MOUSE_BUTTON = 6; const val SCROLL = 7
        const val KEY = 8; const val TEXT = 9; const val PASTE = 16
        const val PING = 10; const val BYE = 11
        const val VOLUME_SET = 12; const val VOLUME_STEP = 13; const val MUTE = 14
        const val POWER = 15
        const val HELLO_ACK = 1; const val NEED_CODE = 2; const val PAIR_OK = 3
        const val PAIR_FAIL = 4; const val AUTH_OK = 5; const val AUTH_FAIL = 6
        const val PONG = 7; const val ERROR = 8; const val VOLUME = 9
        const val POWER_FAIL = 10
    }

    // -- encoding ------------------------------------------------------------

    fun encode(msg: Client): ByteArray = when (msg) {
        is Client.Hello -> {
            // Kotlin's toByteArray defaults to UTF-8. The payload is a 2-byte version, a 16-byte
            // id, then the name, so the name "ab" gives a 20-byte payload and a 25-byte frame.
            val name = msg.name.toByteArray()
            val payload = ByteArray(18 + name.size)
            payload.putU16(0, msg.version)
            // The id always occupies exactly 16 bytes.
            msg.id.copyInto(payload, 2, 0, 16)
            // The name starts at offset 18. The copy above throws if id has fewer than 16 bytes
            // and drops any bytes past 16.
            name.copyInto(payload, 18)
            frame(T.HELLO, payload)
        }
        is Client.Pair -> frame(T.PAIR, byteArrayOf())
        is Client.PairCode -> frame(T.PAIR_CODE, msg.code.u32())
        is Client.Auth -> frame(T.AUTH, msg.token)
        is Client.MouseMove -> frame(T.MOUSE_MOVE, ByteArray(4).also { it.putI16(0, msg.dx); it.putI16(2, msg.dy) })
        is Client.MouseButton -> frame(T.MOUSE_BUTTON, byteArrayOf(msg.button.toByte(), msg.action.toByte()))
        is Client.Scroll -> frame(T.SCROLL, ByteArray(4).also { it.putI16(0, msg.vertical); it.putI16(2, msg.horizontal) })
        is Client.Key -> frame(T.KEY, ByteArray(3).also { it.putU16(0, msg.code); it[2] = msg.action.toByte() })
        is Client.Text -> frame(T.TEXT, msg.text.toByteArray())
        is Client.Paste -> frame(T.PASTE, msg.text.toByteArray())
        is Client.Ping -> frame(T.PING, msg.nonce.u64())
        is Client.Bye -> frame(T.BYE, byteArrayOf())
        is Client.VolumeSet -> frame(T.VOLUME_SET, byteArrayOf(msg.percent.coerceIn(0, 100).toByte()))
        is Client.VolumeStep -> frame(T.VOLUME_STEP, byteArrayOf(msg.delta.coerceIn(-100, 100).toByte()))
        is Client.Mute -> frame(T.MUTE, byteArrayOf())
        is Client.Power -> frame(T.POWER, byteArrayOf(msg.action.toByte()))
    }

    // -- decoding ------------------------------------------------------------

    /** Decode a server message from its type byte and payload. */
    fun decodeServer(type: Int, payload: ByteArray): Server = when (type) {
        // Needs at least 2 bytes. The rest of the payload is decoded with the platform default
        // charset.
        T.HELLO_ACK -> Server.Hello(payload.u16(0), String(payload, 2, payload.size - 2))
        T.NEED_CODE -> Server.NeedCode
        T.PAIR_OK -> Server.PairOk(payload.copyOf())
        // Reads the first byte as unsigned. An empty payload throws
        // ArrayIndexOutOfBoundsException, and so do short payloads in the PONG and VOLUME
        // branches.
        T.PAIR_FAIL -> Server.PairFail(payload[0].toInt() and 0xFF)
        T.AUTH_OK -> Server.AuthOk
        T.AUTH_FAIL -> Server.AuthFail
        // Needs 8 bytes.
        T.PONG -> Server.Pong(payload.u64(0))
        T.ERROR -> Server.Error(String(payload))
        // Byte 0 is the unsigned percent, and any nonzero byte 1 counts as muted.
        T.VOLUME -> Server.Volume(payload[0].toInt() and 0xFF, payload[1].toInt() != 0)
        T.POWER_FAIL -> Server.PowerFail(String(payload))
        else -> throw IllegalArgumentException("unknown server frame $type")
    }

    /** Read one framed server message, blocking. Returns null if the stream ends. */
    fun readFrame(input: InputStream): Pair<Int, ByteArray>? {
        val head = ByteArray(4)
        if (!readFully(input, head)) return null
        // u32 returns a signed Int, so a length with its top bit set comes out negative. For
        // example, FF FF FF FF becomes -1, and the lower bound below rejects it.
        val length = head.u32(0)
        require(length in 0..MAX_PAYLOAD) { "frame too large" }
        // The length counts only the payload, so one extra byte is read for the type.
        val body = ByteArray(1 + length)
        // A stream that ends partway through the body also returns null, and the partial bytes are
        // discarded.
        if (!readFully(input, body)) return null
        return body[0].toInt() and 0xFF to body.copyOfRange(1, body.size)
    }

    private fun readFully(input: InputStream, buf: ByteArray): Boolean {
        var off = 0
        while (off < buf.size) {
            // read may return fewer bytes than requested, so the loop keeps reading until the
            // buffer is full or the stream reports end (-1).
            val n = input.read(buf, off, buf.size - off)
            if (n < 0) return false
            off += n
        }
        return true
    }

    // -- framing + primitives ------------------------------------------------

    private fun frame(type: Int, payload: ByteArray): ByteArray {
        // The 4-byte length plus the type byte make a 5-byte header. A Ping's 8-byte nonce gives a
        // 13-byte frame whose header starts 08 00 00 00.
        val out = ByteArray(5 + payload.size)
        out.putU32(0, payload.size)
        out[4] = type.toByte()
        payload.copyInto(out, 5)
        return out
    }

    private fun ByteArray.putU16(at: Int, v: Int) {
        // Writes the low byte first. Bits above 16 are dropped.
        this[at] = (v and 0xFF).toByte(); this[at + 1] = ((v shr 8) and 0xFF).toByte()
    }
    /**
     * Masking first makes negative values two's complement, so -1 becomes FF FF.
     */
    private fun ByteArray.putI16(at: Int, v: Int) = putU16(at, v and 0xFFFF)

    private fun ByteArray.putU32(at: Int, v: Int) {
        // Writes the lowest byte first. Negative values come out as their two's-complement bytes.
        this[at] = (v and 0xFF).toByte(); this[at + 1] = ((v shr 8) and 0xFF).toByte()
        this[at + 2] = ((v shr 16) and 0xFF).toByte(); this[at + 3] = ((v shr 24) and 0xFF).toByte()
    }

    private fun Int.u32(): ByteArray = ByteArray(4).also { it.putU32(0, this) }

    private fun Long.u64(): ByteArray {
        val out = ByteArray(8)
        var v = this
        // shr is arithmetic, but only the low 8 bytes are ever written, so the sign bits shifted
        // in never reach the output.
        repeat(8) { out[it] = (v and 0xFF).toByte(); v = v shr 8 }
        return out
    }

    /**
     * Masking with 0xFF stops a negative byte from sign-extending into the higher bits.
     */
    private fun ByteArray.u16(at: Int): Int = (this[at].toInt() and 0xFF) or ((this[at + 1].toInt() and 0xFF) shl 8)
    private fun ByteArray.u32(at: Int): Int =
        (this[at].toInt() and 0xFF) or
            ((this[at + 1].toInt() and 0xFF) shl 8) or
            ((this[at + 2].toInt() and 0xFF) shl 16) or
            ((this[at + 3].toInt() and 0xFF) shl 24)

    private fun ByteArray.u64(at: Int): Long {
        var v = 0L
        // Starts from the most significant byte at at+7 and shifts left each step, so the byte at
        // at+0 ends up lowest.
        for (i in 7 downTo 0) v = (v shl 8) or (this[at + i].toLong() and 0xFF)
        return v
    }
}
