package com.calbetix.pad

import com.calbetix.pad.stubs.ComputerStandIn
import java.util.concurrent.CopyOnWriteArrayList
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
}
