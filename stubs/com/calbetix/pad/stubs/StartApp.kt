/*
 * The start of the app here: Robolectric is its host (no phone or emulator can be had), so this
 * launches MainActivity under it, lets it settle, prints the texts on screen and writes a
 * screenshot, then takes commands from standard input, one a line, until it ends:
 *   show | tap TEXT | type FIELD TEXT | drag DX DY [FINGERS] | tap-pad [FINGERS] | hold-drag DX DY
 *   | drag-on TEXT DX DY | key NAME | announce NAME HOST PORT | wait SECONDS | shot FILE | reopen
 * FIELD and TEXT of tap may be a shown text, a field's label or a test tag; where a dialog lies
 * over the screen, its match is taken, as a finger would. With -Dstart.mic=CLIP.wav (16 kHz mono
 * 16-bit) the microphone is allowed and hears that clip. announce plays the network's part in
 * discovery: the app hears of a computer advertising Finder.SERVICE_TYPE at HOST:PORT.
 * Run by start.sh.
 */
package com.calbetix.pad.stubs

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import android.view.KeyEvent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import com.calbetix.pad.Finder
import com.calbetix.pad.MainActivity
import java.io.File
import java.net.InetAddress
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioRecord

/** Plays the network's part in discovery under Robolectric: the app's discovery listeners hear of
 *  a computer [name] advertising Finder.SERVICE_TYPE, which resolves to [host]:[port]. */
fun announce(context: Context, name: String, host: String, port: Int) {
    val nsd = shadowOf(context.getSystemService(NsdManager::class.java))
    val info = NsdServiceInfo().apply { serviceName = name; serviceType = Finder.SERVICE_TYPE }
    checkNotNull(nsd.getDiscoveryListeners(Finder.SERVICE_TYPE)) { "nothing listens for ${Finder.SERVICE_TYPE}" }.forEach { it.onServiceFound(info) }
    val resolved = NsdServiceInfo().apply { serviceName = name; this.host = InetAddress.getByName(host); this.port = port }
    checkNotNull(nsd.getResolveListeners(info)) { "nothing resolves $name" }.forEach { it.onServiceResolved(resolved) }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private val activity: MainActivity get() {
        var current: MainActivity? = null
        scenario.onActivity { current = it }
        return current!!
    }

    @Test
    fun run() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        System.getProperty("start.mic")?.let { path ->
            val pcm = File(path).readBytes().let { it.copyOfRange(44, it.size) }
            var at = 0
            ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                    if (at >= pcm.size) return -1
                    val n = minOf(sizeInBytes, pcm.size - at)
                    pcm.copyInto(audioData, offsetInBytes, at, at + n)
                    at += n
                    return n
                }
            })
            shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        }
        settle(2)
        show()
        shot(System.getProperty("start.shot") ?: "target/screen.png")
        val lines = LinkedBlockingQueue<String>()
        Thread {
            System.`in`.bufferedReader().forEachLine { lines.put(it) }
            lines.put("\u0000")
        }.apply { isDaemon = true; start() }
        while (true) {
            val line = lines.poll(50, TimeUnit.MILLISECONDS)
            if (line == null) { settle(0); continue }
            if (line == "\u0000" || line.trim() == "quit") break
            try { command(line.trim()) } catch (e: Throwable) { println("! ${e.message?.lineSequence()?.first()}") }
        }
    }

    private fun command(line: String) {
        val word = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "")
        when (word) {
            "", "show" -> {}
            "tap" -> shown(rest).performClick()
            "type" -> {
                val field = rest.substringBefore(' ')
                node(hasSetTextAction() and (hasText(field, substring = true, ignoreCase = true) or hasTestTag(field))).performTextInput(rest.substringAfter(' '))
            }
            "drag" -> { val n = rest.split(' ').map { it.toFloat() }; touch("trackpad", n[0], n[1], n.getOrElse(2) { 1f }.toInt()) }
            "drag-on" -> { val n = rest.split(' '); touch(n.dropLast(2).joinToString(" "), n[n.size - 2].toFloat(), n.last().toFloat(), 1) }
            "tap-pad" -> touch("trackpad", 0f, 0f, rest.ifEmpty { "1" }.toInt())
            // One finger held still past the long-press time, then moved and lifted.
            "hold-drag" -> { val (dx, dy) = rest.split(' ').map { it.toFloat() }; touch("trackpad", dx, dy, 1, hold = true) }
            "announce" -> { val (name, host, port) = rest.split(' '); announce(activity, name, host, port.toInt()) }
            "key" -> {
                val code = KeyEvent.keyCodeFromString("KEYCODE_" + rest.uppercase())
                activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
                activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
            }
            "wait" -> settle(rest.toDouble())
            // Closes the app and opens it again, as a person would; what it stored stays.
            "reopen" -> { scenario.close(); scenario = ActivityScenario.launch(MainActivity::class.java) }
            "shot" -> return shot(rest)
            else -> return println("! unknown command: $word")
        }
        settle(0.3)
        show()
    }

    /** The first node that matches in the topmost window that has one (a dialog lies above the
     *  screen), scrolled into view where it sits in a scrolling list. */
    private fun node(matcher: SemanticsMatcher): SemanticsNodeInteraction {
        val all = rule.onAllNodes(matcher)
        val roots = all.fetchSemanticsNodes().map { generateSequence(it) { n -> n.parent }.last().id }
        return all[roots.indexOf(roots.lastOrNull())].also { runCatching { it.performScrollTo() } }
    }

    /** What shows [text]: a shown text, an icon's name or a test tag. */
    private fun shown(text: String) = node(hasText(text) or hasContentDescription(text) or hasTestTag(text))

    /** [fingers] side by side on what shows [text], held still past the long-press time when
     *  [hold], moved together by [dx], [dy] in ten steps as time runs, then lifted. */
    private fun touch(text: String, dx: Float, dy: Float, fingers: Int, hold: Boolean = false) {
        val target = shown(text)
        target.performTouchInput { repeat(fingers) { down(it, center + Offset((it - (fingers - 1) / 2f) * 120f, 0f)) } }
        if (hold) settle(0.6)
        if (dx != 0f || dy != 0f) repeat(10) {
            target.performTouchInput { repeat(fingers) { f -> updatePointerBy(f, Offset(dx / 10, dy / 10)) }; move() }
            settle(0.02)
        }
        target.performTouchInput { repeat(fingers) { up(it) } }
    }

    /** Lets the app run for [seconds] of real time, the looper's clock and Compose's (that of
     *  the app's effects and gesture timers) moving with it. */
    private fun settle(seconds: Number) {
        val end = System.nanoTime() + (seconds.toDouble() * 1e9).toLong()
        do {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            rule.mainClock.advanceTimeBy(20)
            rule.waitForIdle()
        } while (System.nanoTime() < end)
    }

    private fun show() {
        val texts = mutableListOf<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += "[${it.text}]" }
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            if (n.config.getOrNull(SemanticsProperties.Text) == null) n.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { texts += "<$it>" }
            n.children.forEach(::walk)
        }
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
        println("--- screen: " + texts.joinToString(" | "))
    }

    private fun shot(path: String) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File(path).apply { parentFile?.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("--- screenshot: $path")
    }
}
