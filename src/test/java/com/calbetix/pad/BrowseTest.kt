/*
 * Tests the computers screen and the network Finder under Robolectric, using NsdManager's shadow
 * to drive discovery and service loss.
 */
package com.calbetix.pad

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.calbetix.pad.stubs.announce
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BrowseTest : PadTestBase() {

    @Test
    fun computersScreenListsSavedAndFoundComputersAndIgnoresABlankAddress() {
        // Saved before launch, so the screen must list it next to the announced computer.
        Store(app).remember("Desk", "127.0.0.1", 9)
        launch()
        announce(app, "Laptop", "10.1.2.3", 47631)
        rule.onNodeWithText("Desk").assertExists()
        rule.onNodeWithText("Laptop").assertExists()
        rule.onNodeWithText("10.1.2.3:47631 · New").assertExists()
        rule.onNodeWithText("Use another computer").performClick()
        // A blank address must not connect: the form stays and the saved list still holds only the
        // first computer.
        rule.onNodeWithText("Computer address").performTextReplacement("  ")
        rule.onNodeWithText("Connect").performClick()
        rule.onNodeWithText("Computer address").assertExists()
        assertEquals(listOf("Desk"), model.computers.value.map { it.name })
    }

    @Test
    fun finderForgetsLostComputersAndStartsAgainOnRescan() {
        val finder = Finder(app)
        finder.start()
        announce(app, "Laptop", "10.1.2.3", 47631)
        // A second announcement under the same name replaces the first host instead of adding a
        // row.
        announce(app, "Laptop", "10.1.2.4", 47631)
        assertEquals(listOf(SeenComputer("Laptop", "10.1.2.4", 47631)), finder.found.value)
        val nsd = shadowOf(app.getSystemService(NsdManager::class.java))
        // Calls every discovery listener registered for the service type, since the test doesn't
        // know which one Finder added.
        nsd.getDiscoveryListeners(Finder.SERVICE_TYPE)!!.forEach {
            it.onServiceLost(NsdServiceInfo().apply { serviceName = "Laptop" })
        }
        assertEquals(emptyList<SeenComputer>(), finder.found.value)
        announce(app, "Tower", "10.1.2.5", 1)
        // Rescan clears what was found, including the computer announced just before, and leaves
        // exactly one listener.
        finder.rescan()
        assertEquals(emptyList<SeenComputer>(), finder.found.value)
        assertEquals(1, nsd.getDiscoveryListeners(Finder.SERVICE_TYPE)!!.size)
        finder.stop()
        assertTrue(nsd.getDiscoveryListeners(Finder.SERVICE_TYPE).isNullOrEmpty())
    }
}
