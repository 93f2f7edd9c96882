/*
 * Keeps one phone-to-computer connection over TLS pinned to the computer's certificate, and
 * publishes screen phase, a transient notice and the computer's volume as state flows. Every
 * public entry that starts or ends a connection bumps an epoch counter and cancels the running
 * loop; the loop and every phase change carry the generation they started under and stand down
 * once it has moved on. A loop connects with backoff, exchanges Hello, then signs in with a stored
 * token or pairs with a six-digit code supplied through submitCode, and finally runs control. In
 * control, a writer coroutine drains queued gestures and sends pings while the reader updates
 * notice and volume. The current socket is shared under the session's monitor so close and stop
 * can break a blocking read from outside the loop.
 */
package com.calbetix.pad

import android.os.Build
import android.os.SystemClock
import android.util.Log

import java.io.EOFException
import java.io.InputStream
import java.io.OutputStream
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Runs at most one live connection loop at a time, launched in scope on the IO dispatcher.
 */
class Session(private val store: Store, private val scope: CoroutineScope) {
    /**
     * Browse is the computer list with optional status text, Code is pairing entry with an error
     * and a count of wrong tries, and Pad is a paired computer with its link state and optional
     * detail text.
     */
    sealed interface Phase {
        data class Browse(val status: String?) : Phase
        data class Code(val error: String?, val attempt: Int) : Phase
        data class Pad(val name: String, val link: Link, val detail: String?) : Phase
    }

    enum class Link { Connecting, Live, Reconnecting }

    /**
     * known stays false until the computer reports a volume; seq grows by one on each report so
     * equal levels still count as new.
     */
    data class VolumeLevel(val percent: Int, val muted: Boolean, val known: Boolean = false, val seq: Int = 0)

    private val _phase = MutableStateFlow<Phase>(Phase.Browse(null))
    val phase: StateFlow<Phase> = _phase
    private val _notice = MutableStateFlow<String?>(null)
    val notice: StateFlow<String?> = _notice
    private val _volume = MutableStateFlow(VolumeLevel(0, false))
    val volume: StateFlow<VolumeLevel> = _volume

    /** Drawn only by the session that is writing on the current connection. */
    private val outgoing = Channel<Protocol.Client>(Channel.UNLIMITED)
    /**
     * Conflated, so only the latest submitted code waits here; pair empties it before asking so a
     * code typed earlier is not sent.
     */
    private val codes = Channel<Int>(Channel.CONFLATED)

    /**
     * Generation counter: start, stop and close each increment it, and any loop or write holding
     * an older value gives way.
     */
    private val epoch = AtomicInteger(0)
    private var job: Job? = null
    private var current: Socket? = null
    /**
     * Generation of the last loop startLoop launched; open compares it with epoch to see whether a
     * later stop or close made that loop stale.
     */
    private var runningGen: Int = 0

    /**
     * Restarts the loop when a computer is active and the current loop is missing, finished or
     * stale. Example: after close the epoch is runningGen + 1, so open launches a fresh loop even
     * if the old job is still unwinding.
     */
    fun open() {
        if (store.active() != null) {
            val running = job
            if (running?.isActive != true || runningGen != epoch.get()) {
                startLoop()
            }
        } else if (job?.isActive != true) {
            _phase.value = Phase.Browse(null)
        }
    }

    fun connect(name: String, host: String, port: Int) {
        store.remember(name, host, port)
        _notice.value = null
        startLoop()
    }

    /**
     * Non-digits are dropped, so "123 456" becomes 123456; anything other than six digits is
     * ignored, and leading zeros are not kept in the Int.
     */
    fun submitCode(digits: String) {
        val clean = digits.filter { it.isDigit() }
        if (clean.length != 6) return
        codes.trySend(clean.toInt())
    }

    /** Only a live control session can forward a gesture. */
    fun send(message: Protocol.Client) {
        // Gestures sent while connecting or reconnecting are dropped rather than queued.
        if ((_phase.value as? Phase.Pad)?.link == Link.Live) outgoing.trySend(message)
    }

    fun dismissNotice() { _notice.value = null }
    fun stopToBrowse() = stop(toBrowse = true)

    fun forget(host: String, port: Int) {
        // Read before removal, because store.active() may change once the entry is gone.
        val wasActive = store.active()
        store.remove(host, port)
        _notice.value = null
        if (wasActive != null && wasActive.host == host && wasActive.port == port) {
            stop(toBrowse = true)
        }
    }

    /**
     * Unlike stop, keeps the Pad screen but shows Reconnecting, so a later open can resume the
     * same computer.
     */
    fun close() {
        val gen = epoch.incrementAndGet()
        job?.cancel()
        closeSocket()
        val paired = _phase.value as? Phase.Pad
        // Skips the phase write if another call moved the epoch after this one.
        if (paired != null && epoch.get() == gen) {
            if (paired.link == Link.Live) markVolumeUnknown()
            _phase.value = paired.copy(link = Link.Reconnecting, detail = null)
        }
    }

    private fun stop(toBrowse: Boolean) {
        epoch.incrementAndGet()
        job?.cancel()
        closeSocket()
        if ((_phase.value as? Phase.Pad)?.link == Link.Live) markVolumeUnknown()
        if (toBrowse) _phase.value = Phase.Browse(null)
    }

    private fun startLoop() {
        // The epoch moves before the old job is cancelled, so any setPhase still pending in that
        // job is ignored.
        val gen = epoch.incrementAndGet()
        runningGen = gen
        job?.cancel()
        closeSocket()
        if ((_phase.value as? Phase.Pad)?.link == Link.Live) markVolumeUnknown()
        job = scope.launch(Dispatchers.IO) { loop(gen) }
    }

    /**
     * Closing the shared socket makes a blocking read in the loop throw, which is how stop and
     * close reach code that cancellation alone cannot interrupt.
     */
    private fun closeSocket() = synchronized(this) {
        try { current?.close() } catch (_: Exception) {}
    }

    /** Connects to the active computer and retries with backoff until superseded or stopped. */
    private suspend fun loop(gen: Int) {
        // Consecutive failures; the delay is 300 ms shifted left by min(row - 1, 4), so rows 1 to
        // 4 wait 300, 600, 1200 and 2400 ms, and row 5 onward waits 4800 ms.
        var row = 0
        while (coroutineContext.isActive && epoch.get() == gen) {
            try {
                if (row > 0) {
                    val shifts = (row - 1).coerceAtMost(4)
                    delay((300L shl shifts).coerceAtMost(5_000L))
                }
                if (epoch.get() != gen) return

                // With no active computer the loop ends.
                val target = store.active() ?: return

                if (target.paired) {
                    setPhase(gen, Phase.Pad(target.name, if (row == 0) Link.Connecting else Link.Reconnecting, null))
                } else if (_phase.value !is Phase.Code) {
                    setPhase(gen, Phase.Browse("Connecting to ${target.name}…"))
                }
                sessionOnce(gen, target)
                if (epoch.get() == gen) delay(300) // do not spin on an instant close
                // A session that ended without an error resets the backoff.
                row = 0
            } catch (e: CancellationException) {
                throw e
            } catch (e: PairLimited) {
                setPhase(gen, Phase.Browse(e.message))
                delay(30_000)
                row = 0
            } catch (e: Exception) {
                // A pin mismatch ends the loop for good, since retrying cannot change the
                // certificate.
                if (certificateProblem(e) != null) {
                    Log.w(TAG, "certificate rejected")
                    setPhase(gen, Phase.Browse("This computer changed. Remove it from the list and add it again."))
                    return
                }
                Log.w(TAG, "connection failed", e)
                row += 1
                val text = friendly(e)
                val now = store.active()
                // Paired computers stay on the Pad screen with the failure as detail; others fall
                // back to the list.
                if (now != null && now.paired) setPhase(gen, Phase.Pad(now.name, Link.Reconnecting, text))
                else setPhase(gen, Phase.Browse(text))
            }
        }
    }

    /**
     * An AuthFail clears the stored token and returns normally, so the next pass through the loop
     * finds no token and pairs instead.
     */
    private suspend fun sessionOnce(gen: Int, target: Computer) {
        val trust = PinTrust(target.fingerprint)
        val ssl = connectTls(target.host, target.port, trust)
        // A superseded loop must not take the place of the newer socket that stop and close shut.
        synchronized(this) { if (epoch.get() == gen) current = ssl }
        try {
            // A 10-second read timeout during sign-in turns a silent computer into a
            // SocketTimeoutException, which friendly reports as no answer.
            ssl.soTimeout = 10_000
            val input = ssl.inputStream
            val output = ssl.outputStream
            writeFrame(output, Protocol.Client.Hello(Protocol.VERSION, store.phoneId(), phoneName()))
            val hello = readServer(input) as? Protocol.Server.Hello
                ?: throw IllegalStateException("The computer did not answer.")
            if (hello.version != Protocol.VERSION) throw IllegalStateException("The computer is running a different version.")

            // Keep the stored name in step with what the computer reports.
            if (epoch.get() == gen) store.renameActive(hello.name, target.host, target.port)

            // The target's own token: the active computer may already be another one.
            val savedToken = store.tokenOf(target)
            if (savedToken != null) {
                writeFrame(output, Protocol.Client.Auth(savedToken))
                when (val reply = readServer(input)) {
                    Protocol.Server.AuthOk -> {
                        // No fingerprint stored yet; keep the one this certificate showed.
                        if (epoch.get() == gen && store.activeFingerprint() == null) trust.seen?.let { store.saveActiveToken(savedToken, it) }
                        control(gen, ssl, hello.name)
                    }
                    Protocol.Server.AuthFail -> if (epoch.get() == gen) store.clearActiveToken()
                    else -> throw IllegalStateException("The computer rejected the sign-in.")
                }
            } else {
                pair(gen, ssl, input, output, trust, hello.name)
            }
        } finally {
            try { ssl.close() } catch (_: Exception) {}
            // Clears the field only if it still holds this socket, since a newer session may have
            // stored its own.
            synchronized(this) { if (current === ssl) current = null }
        }
    }

    /**
     * After Pair the computer must ask for a code; each code then waits up to 70 seconds, wrong
     * codes keep the Code screen with a rising try count, and any other PairFail reason ends
     * through failPair.
     */
    private suspend fun pair(gen: Int, ssl: SSLSocket, input: InputStream, output: OutputStream, trust: PinTrust, name: String) {
        writeFrame(output, Protocol.Client.Pair)
        when (val first = readServer(input)) {
            is Protocol.Server.PairFail -> failPair(first.reason)
            Protocol.Server.NeedCode -> Unit
            else -> throw IllegalStateException("The computer did not start pairing.")
        }
        // drop an older code
        while (codes.tryReceive().isSuccess) Unit
        setPhase(gen, Phase.Code(null, 0))

        var tries = 0
        val paired = run {
            while (coroutineContext.isActive && epoch.get() == gen) {
                // Wait up to 70 seconds for the user to enter the code
                val code = withTimeoutOrNull(70_000) { codes.receive() }
                    ?: throw IllegalStateException("The code expired.")
                writeFrame(output, Protocol.Client.PairCode(code))
                when (val reply = readServer(input)) {
                    is Protocol.Server.PairOk -> return@run reply
                    is Protocol.Server.PairFail -> {
                        if (reply.reason != Protocol.PAIR_WRONG) failPair(reply.reason)
                        tries += 1
                        setPhase(gen, Phase.Code("That code was not right. Try again.", tries))
                    }
                    else -> throw IllegalStateException("The computer stopped pairing.")
                }
            }
            return // superseded while waiting for a code
        }
        // The pairing token must be exactly 32 bytes.
        if (paired.token.size != 32) throw IllegalStateException("The computer sent a bad token.")
        // trust.seen is the fingerprint from this handshake; saving it with the token means later
        // connections pin it.
        if (epoch.get() == gen) store.saveActiveToken(paired.token, trust.seen)
        control(gen, ssl, name)
    }

    /**
     * Always throws; PAIR_LIMITED goes to the loop's 30-second wait, and the others count as
     * ordinary failures with backoff.
     */
    private fun failPair(reason: Int): Nothing = when (reason) {
        Protocol.PAIR_EXPIRED -> throw IllegalStateException("The code expired.")
        Protocol.PAIR_LIMITED -> throw PairLimited()
        else -> throw IllegalStateException("The computer rejected the code.")
    }

    /**
     * Ends when the reader stops; its finally cancels the writer, coroutineScope returns,
     * sessionOnce closes the socket and the loop reconnects.
     */
    private suspend fun control(gen: Int, ssl: SSLSocket, name: String) {
        // stale gesture must not reach the new writer
        while (outgoing.tryReceive().isSuccess) Unit
        ssl.soTimeout = 0 // silence is handled by the writer's ping watchdog
        val input = ssl.inputStream
        val output = ssl.outputStream
        // Atomic because the reader sets it and the writer checks it from another coroutine.
        val lastRx = AtomicLong(SystemClock.elapsedRealtime())

        coroutineScope {
            val writer = launch {
                var nextPing = 1L
                var lastOut = SystemClock.elapsedRealtime()
                while (isActive && epoch.get() == gen) {
                    // The one-second receive timeout wakes the writer at least once a second to
                    // check the ping and silence deadlines.
                    val outbound = withTimeoutOrNull(1_000) { outgoing.receive() }
                    if (outbound != null) writeFrame(output, outbound)
                    val now = SystemClock.elapsedRealtime()
                    // lastOut moves only when a ping is sent, so pings go out about every 5
                    // seconds whether or not gestures are sent.
                    if (now - lastOut >= 5_000) {
                        writeFrame(output, Protocol.Client.Ping(nextPing++))
                        lastOut = now
                    }
                    if (now - lastRx.get() >= 12_000) {
                        ssl.close() // nothing heard for too long; closing ends the reader
                        return@launch
                    }
                }
            }
            // Live is published only after the writer exists, so send can queue gestures from that
            // point on.
            setPhase(gen, Phase.Pad(name, Link.Live, null))
            _notice.value = null
            try {
                while (isActive && epoch.get() == gen) {
                    val message = try { readServer(input) } catch (e: CancellationException) {
                        throw e
                    } catch (_: Exception) {
                        break
                    }
                    lastRx.set(SystemClock.elapsedRealtime())
                    when (message) {
                        is Protocol.Server.Error -> _notice.value = message.text
                        is Protocol.Server.PowerFail -> _notice.value = message.text
                        is Protocol.Server.Volume -> if (epoch.get() == gen) {
                            _volume.value = VolumeLevel(
                                message.percent,
                                message.muted,
                                known = true,
                                seq = _volume.value.seq + 1,
                            )
                        }
                        else -> {} // other messages only refresh the watchdog
                    }
                }
            } finally {
                writer.cancel()
            }
        }
    }

    /**
     * Leaving Live for any other phase marks the volume unknown, since the last reported level may
     * be stale.
     */
    private fun setPhase(gen: Int, value: Phase) {
        if (epoch.get() != gen) return
        val was = _phase.value as? Phase.Pad
        _phase.value = value
        if (was?.link == Link.Live && (value as? Phase.Pad)?.link != Link.Live) markVolumeUnknown()
    }

    private fun markVolumeUnknown() {
        val old = _volume.value
        _volume.value = VolumeLevel(0, false, known = false, seq = VolumeSlider.unknownSequence(old.seq))
    }

    /**
     * Fingerprints the leaf certificate as lowercase hex SHA-256 of its encoding and records it
     * before comparing, so pairing can store what it saw; the comparison ignores case.
     */
    private class PinTrust(private val pinned: String?) : X509TrustManager {
        var seen: String? = null
            private set

        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
            val leaf = chain?.firstOrNull() ?: throw CertificateException("empty certificate chain")
            val fingerprint = MessageDigest.getInstance("SHA-256").digest(leaf.encoded)
                .joinToString("") { "%02x".format(it) }
            seen = fingerprint
            // Null means unpaired; the pairing code proves the peer after this check.
            if (pinned != null && !pinned.equals(fingerprint, ignoreCase = true)) {
                throw CertificateException("not the paired computer")
            }
        }

        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) = Unit
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }

    private class PairLimited : Exception("Too many tries. Wait a moment, then try again.")

    private companion object {
        private const val TAG = "RemoteControl"

        /**
         * TCP connect gives up after 5 seconds; the layered socket is created with autoClose, so
         * closing it also closes the TCP socket.
         */
        fun connectTls(host: String, port: Int, trust: PinTrust): SSLSocket {
            val tls = SSLContext.getInstance("TLS").apply {
                init(null, arrayOf<TrustManager>(trust), SecureRandom())
            }
            val tcp = Socket().apply {
                tcpNoDelay = true
                connect(InetSocketAddress(host, port), 5_000)
            }
            // Allow only TLS 1.2 and 1.3 when supported; close the socket if the handshake fails
            return (tls.socketFactory.createSocket(tcp, host, port, true) as SSLSocket).apply {
                val modern = supportedProtocols.filter { it == "TLSv1.2" || it == "TLSv1.3" }
                // If neither TLS 1.2 nor 1.3 is supported, the default protocol list stays.
                if (modern.isNotEmpty()) enabledProtocols = modern.toTypedArray()
                try {
                    startHandshake()
                } catch (error: Exception) {
                    try { close() } catch (_: Exception) {}
                    throw error
                }
            }
        }

        /**
         * Locks on the stream so two writers cannot interleave the bytes of their frames.
         */
        fun writeFrame(output: OutputStream, message: Protocol.Client) {
            synchronized(output) {
                output.write(Protocol.encode(message))
                output.flush()
            }
        }

        fun readServer(input: InputStream): Protocol.Server {
            // A null frame means the stream ended, so it becomes an EOFException, which friendly
            // reports as a stopped connection.
            val frame = Protocol.readFrame(input) ?: throw EOFException("The computer closed the connection.")
            return Protocol.decodeServer(frame.first, frame.second)
        }

        /**
         * Example: MANUFACTURER "Google" and MODEL "Pixel 7" give "Google Pixel 7"; blank or
         * "unknown" parts are dropped, and all-blank falls back to "Phone".
         */
        fun phoneName(): String {
            val maker = Build.MANUFACTURER.trim()
            val model = Build.MODEL.trim()
            val combined = listOf(maker, model)
                .filter { it.isNotEmpty() && !it.equals("unknown", ignoreCase = true) }
                .joinToString(" ")
            val chosen = combined.ifBlank { "Phone" }
            // Cap the name at 128 UTF-8 bytes
            val sb = StringBuilder()
            var bytes = 0
            for (c in chosen) {
                // Whole characters are added until the next one would pass 128 bytes, so a
                // multi-byte character is never cut in half.
                val width = c.toString().toByteArray(Charsets.UTF_8).size
                if (bytes + width > 128) break
                sb.append(c)
                bytes += width
            }
            return sb.toString().ifBlank { "Phone" }
        }

        /**
         * ConnectException is a SocketException, so its case must stay above the SocketException
         * case or it would never match.
         */
        fun friendly(error: Exception): String = when (error) {
            is UnknownHostException -> "Cannot find that address."
            is SocketTimeoutException -> "The computer did not answer."
            is ConnectException -> "Cannot reach the computer."
            is SocketException, is EOFException -> "The connection stopped."
            else -> error.message?.takeIf { it.isNotBlank() } ?: "The connection stopped."
        }

        /**
         * Walks the cause chain because a trust manager's CertificateException usually arrives
         * wrapped in an SSLHandshakeException.
         */
        fun certificateProblem(error: Throwable): CertificateException? {
            var cursor: Throwable? = error
            while (cursor != null) {
                if (cursor is CertificateException) return cursor
                cursor = cursor.cause
            }
            return null
        }
    }
}
