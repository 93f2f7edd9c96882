/*
 * The start of the app here: Robolectric is its host (no phone or emulator can be had), so this
 * launches MainActivity under it, lets it settle, prints the texts on screen and writes a
 * screenshot, then takes commands from standard input, one a line, until it ends:
 *   show | tap TEXT | type FIELD TEXT | drag DX DY | tap-pad | key NAME | wait SECONDS | shot FILE | reopen
 * FIELD and TEXT of tap may be a shown text, a field's label or a test tag. With
 * -Dstart.mic=CLIP.wav (16 kHz mono 16-bit) the microphone is allowed and hears that clip.
 * Run by start.sh.
 */
package com.calbetix.pad.stubs

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.KeyEvent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import com.calbetix.pad.MainActivity
import java.io.File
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
            "tap" -> node(hasText(rest) or hasContentDescription(rest) or hasTestTag(rest)).performClick()
            "type" -> {
                val field = rest.substringBefore(' ')
                node(hasSetTextAction() and (hasText(field, substring = true, ignoreCase = true) or hasTestTag(field))).performTextInput(rest.substringAfter(' '))
            }
            "drag" -> {
                val (dx, dy) = rest.split(' ').map { it.toFloat() }
                node(hasTestTag("trackpad")).performTouchInput {
                    down(center)
                    repeat(10) { moveBy(Offset(dx / 10, dy / 10)) }
                    up()
                }
            }
            "tap-pad" -> node(hasTestTag("trackpad")).performTouchInput { down(center); up() }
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

    /** The first node that matches, scrolled into view where it sits in a scrolling list. */
    private fun node(matcher: SemanticsMatcher) =
        rule.onAllNodes(matcher).onFirst().also { runCatching { it.performScrollTo() } }

    /** Lets the app run for [seconds] of real time, the looper's clock moving with it. */
    private fun settle(seconds: Number) {
        val end = System.nanoTime() + (seconds.toDouble() * 1e9).toLong()
        do {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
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
