package com.calbetix.pad

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.calbetix.pad.stubs.ComputerStandIn
import java.util.concurrent.CopyOnWriteArrayList
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.annotation.Config

/** Starts the computer stand-in and pairs the app with it through the computers screen. */
@Config(qualifiers = "w411dp-h891dp")
abstract class PadTestBase {
    @get:Rule val rule = createEmptyComposeRule()
    val lines = CopyOnWriteArrayList<String>()
    /** Whether the stand-in reports its volume. */
    var mixer = true
    /** Whether the stand-in carries out power actions. */
    var power = true
    private val started = lazy { ComputerStandIn(0, "Desk", mixer = mixer, power = power, say = { lines += it }) }
    val computer by started
    lateinit var scenario: ActivityScenario<MainActivity>
    lateinit var model: PadModel

    val app: Application = ApplicationProvider.getApplicationContext()

    /** The default view model factory keeps the first test's Application in a static field:
     *  each test's activity must build its model on its own Application. */
    @Before fun freshFactory() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    @After fun stop() {
        if (::scenario.isInitialized) scenario.close()
        if (started.isInitialized()) computer.close()
    }

    fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { model = ViewModelProvider(it)[PadModel::class.java] }
    }

    fun pair() {
        launch()
        rule.onNodeWithText("Computer address").performTextReplacement("127.0.0.1")
        rule.onNodeWithText("Port").performTextReplacement(computer.port.toString())
        rule.onNodeWithText("Connect").performClick()
        awaitText("Enter the code")
        rule.onNodeWithText("Code").performTextReplacement(computer.code.toString())
        awaitText("Live")
    }

    fun awaitText(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    /** Waits for the stand-in to print [wanted] in this order after the lines already there. */
    fun expect(vararg wanted: String, from: Int = 0) = rule.waitUntil(5_000) {
        lines.drop(from).filter { it in wanted }.take(wanted.size) == wanted.toList()
    }
}
