/*
 * Stand-in for the program on the computer that the pad drives (a host program, not rebuilt
 * here). A small TLS server on this machine speaking the server side of Protocol.kt, with a
 * self-signed certificate made at start: Hello with its name; pairing with a fresh six-digit code
 * printed on its console; Auth with the tokens it issued; Ping; a volume level and mute flag it
 * holds. Every input and power frame is printed as one line, standing for the devices it would
 * drive; with no-power it refuses each power action with PowerFail instead.
 * Run: bash stubs/run ComputerStandIn [port] [name] [no-mixer] [no-power] (see README).
 */
package com.calbetix.pad.stubs

import com.calbetix.pad.Evdev
import com.calbetix.pad.Protocol
import java.io.File
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Collections
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class ComputerStandIn(
    port: Int = Protocol.DEFAULT_PORT,
    val name: String = "Computer stand-in",
    /** How long a pairing code stays good. */
    private val codeLifeMs: Long = 60_000,
    /** False stands for a computer whose mixer does not answer: it never reports a volume. */
    private val mixer: Boolean = true,
    /** False stands for a computer that may not lock, sleep, restart or shut down: it answers PowerFail. */
    private val power: Boolean = true,
    private val say: (String) -> Unit = ::println,
) : AutoCloseable {
    private val random = SecureRandom()
    /** The tokens it issued; a token taken out of here is turned away. */
    val tokens: MutableList<ByteArray> = Collections.synchronizedList(mutableListOf<ByteArray>())
    private val server: ServerSocket = tls().serverSocketFactory.createServerSocket(port, 16, InetAddress.getLoopbackAddress())
    val port: Int get() = server.localPort

    /** The pairing code last printed. */
    @Volatile var code: Int? = null
        private set
    private var codeAt = 0L
    private var wrong = 0
    @Volatile var volume = 50
        private set
    @Volatile var muted = false
        private set

    init {
        Thread({
            while (!server.isClosed) {
                val peer = try { server.accept() } catch (_: Exception) { break }
                Thread({ serve(peer) }, "stand-in peer").apply { isDaemon = true; start() }
            }
        }, "stand-in accept").apply { isDaemon = true; start() }
        say("$name listening on 127.0.0.1:${this.port}")
    }

    override fun close() = server.close()

    private fun serve(socket: Socket) = socket.use {
        val input = socket.getInputStream()
        val out = socket.getOutputStream()
        var signedIn = false
        try {
            while (true) {
                val (type, p) = Protocol.readFrame(input) ?: break
                val b = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN)
                when (type) {
                    1 -> send(out, 1, ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(1).array() + name.toByteArray())
                    2 -> synchronized(this) {
                        code = 100_000 + random.nextInt(900_000); codeAt = System.currentTimeMillis(); wrong = 0
                        say("pairing code: $code")
                        send(out, 2)
                    }
                    3 -> synchronized(this) {
                        val given = b.int
                        when {
                            code == null -> send(out, 4, byteArrayOf(Protocol.PAIR_WRONG.toByte()))
                            System.currentTimeMillis() - codeAt > codeLifeMs -> { code = null; send(out, 4, byteArrayOf(Protocol.PAIR_EXPIRED.toByte())) }
                            given == code -> {
                                code = null
                                val token = ByteArray(32).also(random::nextBytes)
                                tokens += token
                                signedIn = true
                                say("paired")
                                send(out, 3, token)
                                sendVolume(out)
                            }
                            ++wrong >= 3 -> { code = null; send(out, 4, byteArrayOf(Protocol.PAIR_LIMITED.toByte())) }
                            else -> send(out, 4, byteArrayOf(Protocol.PAIR_WRONG.toByte()))
                        }
                    }
                    4 -> if (tokens.any { it.contentEquals(p) }) {
                        signedIn = true
                        send(out, 5)
                        sendVolume(out)
                    } else send(out, 6)
                    10 -> send(out, 7, p)
                    11 -> break
                    else -> if (signedIn) input(type, b, p, out)
                }
            }
        } catch (e: Exception) {
            say("connection ended: ${e.message}")
        }
    }

    private fun input(type: Int, b: ByteBuffer, p: ByteArray, out: OutputStream) {
        when (type) {
            5 -> say("move dx=${b.short} dy=${b.short}")
            6 -> say("button ${listOf("left", "right", "middle").getOrElse(p[0].toInt()) { "${p[0]}" }} ${if (p[1].toInt() != 0) "down" else "up"}")
            7 -> say("scroll vertical=${b.short} horizontal=${b.short}")
            8 -> { val code = b.short.toInt() and 0xFFFF; say("key $code ${Evdev.label(code)} ${if (p[2].toInt() != 0) "down" else "up"}") }
            9 -> say("text \"${String(p)}\"")
            16 -> say("paste \"${String(p)}\"")
            15 -> {
                val action = listOf("", "lock", "sleep", "restart", "shut down").getOrElse(p[0].toInt()) { "?" }
                if (power) say("power ${p[0]} $action")
                else send(out, 10, "This computer does not allow $action.".toByteArray())
            }
            12 -> { volume = p[0].toInt().coerceIn(0, 100); sendVolume(out) }
            // One step is five percent.
            13 -> { volume = (volume + 5 * p[0]).coerceIn(0, 100); sendVolume(out) }
            14 -> { muted = !muted; sendVolume(out) }
            else -> say("unknown frame $type")
        }
    }

    private fun sendVolume(out: OutputStream) {
        if (!mixer) return
        say("volume $volume%${if (muted) " muted" else ""}")
        send(out, 9, byteArrayOf(volume.toByte(), if (muted) 1 else 0))
    }

    private fun send(out: OutputStream, type: Int, payload: ByteArray = ByteArray(0)) = synchronized(out) {
        out.write(ByteBuffer.allocate(5 + payload.size).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(payload.size).put(type.toByte()).put(payload).array())
        out.flush()
    }

    companion object {
        /** A fresh self-signed certificate, made by the JDK's keytool. */
        private fun tls(): SSLContext {
            val file = File.createTempFile("stand-in", ".p12").apply { delete(); deleteOnExit() }
            val pass = "stand-in"
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val made = ProcessBuilder(keytool, "-genkeypair", "-alias", "pc", "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=stand-in", "-validity", "365", "-storetype", "PKCS12", "-keystore", file.path,
                "-storepass", pass, "-keypass", pass).redirectErrorStream(true).start()
            check(made.waitFor() == 0) { made.inputStream.bufferedReader().readText() }
            val store = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, pass.toCharArray()) } }
            val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, pass.toCharArray()) }
            return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        }

        @JvmStatic
        fun main(args: Array<String>) {
            ComputerStandIn(args.getOrNull(0)?.toInt() ?: Protocol.DEFAULT_PORT, args.getOrNull(1) ?: "Computer stand-in",
                mixer = "no-mixer" !in args.drop(2), power = "no-power" !in args.drop(2))
            Thread.currentThread().join()
        }
    }
}
