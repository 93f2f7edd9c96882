package com.calbetix.pad

import com.calbetix.pad.stubs.ComputerStandIn
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Pairing and signing in through Session against the computer stand-in. */
@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val app = androidx.test.core.app.ApplicationProvider.getApplicationContext<android.app.Application>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val store = Store(app)
    private val session = Session(store, scope)
    private val lines = CopyOnWriteArrayList<String>()
    private var computer = ComputerStandIn(0, "Desk", codeLifeMs = 60_000, say = { lines += it })

    @After fun stop() { session.close(); scope.cancel(); computer.close() }

    /**
     * Suspends until the first phase that matches and returns it. After 10 seconds withTimeout
     * throws, which fails the test.
     */
    private fun await(what: (Session.Phase) -> Boolean): Session.Phase =
        runBlocking { withTimeout(10_000) { session.phase.first(what) } }

    private fun connect() {
        session.connect("Desk", "127.0.0.1", computer.port)
        await { it is Session.Phase.Code }
    }

    private fun live() = await { (it as? Session.Phase.Pad)?.link == Session.Link.Live }

    @Test
    fun wrongCodeAsksAgainThenTheRightOnePairs() {
        connect()
        val right = computer.code!!
        session.submitCode(((right + 1) % 1_000_000).toString().padStart(6, '0'))
        assertEquals(Session.Phase.Code("That code was not right. Try again.", 1), await { (it as? Session.Phase.Code)?.attempt == 1 })
        session.submitCode(right.toString())
        live()
        assertNotNull(store.activeToken())
        assertEquals(64, store.activeFingerprint()?.length)
    }

    @Test
    fun threeWrongCodesAreTooManyTries() {
        connect()
        for (attempt in 1..2) {
            session.submitCode("000001")
            await { (it as? Session.Phase.Code)?.attempt == attempt }
        }
        session.submitCode("000001")
        assertEquals(Session.Phase.Browse("Too many tries. Wait a moment, then try again."),
            await { it is Session.Phase.Browse && it.status?.startsWith("Too many") == true })
    }

    @Test
    fun anExpiredCodeStartsPairingAgainWithAFreshCode() {
        computer.close()
        // With codeLifeMs 0, a code counts as expired once a millisecond has passed. The 5 ms
        // sleep makes sure of that, so the session must ask for a fresh code, which shows as a
        // second pairing-code line.
        computer = ComputerStandIn(0, "Desk", codeLifeMs = 0, say = { lines += it })
        connect()
        val first = computer.code!!
        Thread.sleep(5)
        session.submitCode(first.toString())
        runBlocking { withTimeout(10_000) { while (lines.count { it.startsWith("pairing code") } < 2) kotlinx.coroutines.delay(20) } }
        await { it is Session.Phase.Code }
    }

    @Test
    fun aTurnedAwayTokenFallsBackToPairingAndAChangedComputerIsRefused() {
        connect()
        session.submitCode(computer.code.toString())
        live()
        session.close()
        computer.tokens.clear()
        session.open()
        await { it is Session.Phase.Code }
        assertEquals(null, store.activeToken())
        session.submitCode(computer.code.toString())
        live()

        val port = computer.port
        computer.close()
        computer = ComputerStandIn(port, "Desk", say = { lines += it })
        session.close()
        session.open()
        assertEquals(Session.Phase.Browse("This computer changed. Remove it from the list and add it again."),
            await { it is Session.Phase.Browse && it.status?.startsWith("This computer") == true })
    }

    /** Forwards each connection to [to], holding it first while [hold] is set; [accepted] counts them. */
    private fun gate(to: Int, hold: AtomicBoolean, accepted: AtomicInteger): Int {
        val server = ServerSocket(0)
        thread(isDaemon = true) {
            while (true) {
                // The count is taken at accept, before any hold, so a test can see a held
                // connection has arrived.
                val phone = server.accept().also { accepted.incrementAndGet() }
                thread(isDaemon = true) {
                    while (hold.get()) Thread.sleep(10)
                    val far = Socket("127.0.0.1", to)
                    // Each direction is copied on its own thread. When one copy ends it closes its
                    // target socket, which ends the other copy.
                    thread(isDaemon = true) { runCatching { phone.getInputStream().copyTo(far.getOutputStream()) }; far.close() }
                    runCatching { far.getInputStream().copyTo(phone.getOutputStream()) }; phone.close()
                }
            }
        }
        return server.localPort
    }

    @Test
    fun aSessionSupersededDuringItsHandshakeSignsInWithItsOwnComputersToken() {
        val hold = AtomicBoolean(false)
        val accepted = AtomicInteger()
        val deskPort = gate(computer.port, hold, accepted)
        session.connect("Desk", "127.0.0.1", deskPort)
        await { it is Session.Phase.Code }
        session.submitCode(computer.code.toString())
        live()
        val laptopLines = CopyOnWriteArrayList<String>()
        ComputerStandIn(0, "Laptop", say = { laptopLines += it }).use { laptop ->
            session.connect("Laptop", "127.0.0.1", laptop.port)
            await { it is Session.Phase.Code }
            session.submitCode(laptop.code.toString())
            live()
            hold.set(true)
            // With hold set, the gate accepts this Desk attempt but stalls its handshake. Waiting
            // for the second accept makes sure it is in flight before Laptop supersedes it.
            session.connect("Desk", "127.0.0.1", deskPort)
            runBlocking { withTimeout(10_000) { while (accepted.get() < 2) kotlinx.coroutines.delay(20) } }
            session.connect("Laptop", "127.0.0.1", laptop.port)
            await { it is Session.Phase.Pad && it.name == "Laptop" && it.link == Session.Link.Live }
            // Releasing the hold lets the stale Desk connection finish its handshake after Laptop
            // is already live.
            hold.set(false)
            // Desk signs the held session in, and reports its volume, only for the token it issued.
            runBlocking { withTimeout(10_000) { while (lines.count { it.startsWith("volume") } < 2) kotlinx.coroutines.delay(20) } }
            assertNotNull(store.activeToken())
        }
    }
}
