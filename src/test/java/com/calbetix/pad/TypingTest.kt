package com.calbetix.pad

import android.Manifest
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class TypingTest : PadTestBase() {
    @Test
    fun theKeyboardSheetSendsMessagesStickyKeysAndLineDeletes() {
        pair()
        rule.onNodeWithText("Keyboard").performClick()
        rule.onNodeWithTag("message").performTextInput("hello there")
        rule.onNodeWithContentDescription("Send").performClick()
        expect("text \"hello there\"")
        rule.onNodeWithText("Shift").performClick()
        // Shift is sticky: the first tap holds it down and the second releases it.
        rule.onNodeWithText("Shift").performClick()
        expect("key 42 Shift down", "key 42 Shift up")
        val from = lines.size
        rule.onNodeWithText("Delete line").performClick()
        // Line delete goes Home, selects to End with Shift held, then backspaces the selection.
        // from skips the lines printed earlier.
        expect("key 102 Home down", "key 102 Home up", "key 42 Shift down", "key 107 End down", "key 107 End up",
            "key 42 Shift up", "key 14 Backspace down", "key 14 Backspace up", from = from)
    }

    @Test
    fun cursorBarEditsAreTypedLive() {
        pair()
        val bar = rule.onNodeWithTag("cursor")
        bar.performTextInput("cat")
        expect("text \"cat\"")
        bar.performTextReplacement("cart")
        // Replacing cat with cart sends only the difference: one Backspace for t, then rt.
        expect("key 14 Backspace down", "key 14 Backspace up", "text \"rt\"")
    }

    @Test
    fun dictationPutsTheWordsInTheFieldAndABlankKeyShowsItsNote() {
        val clip = ByteArray(3200) { (it % 50).toByte() }
        var fed = false
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                // The first read hands over the clip and every later read gives -1, so the
                // recording holds exactly these bytes.
                if (fed) return -1
                fed = true
                clip.copyInto(audioData, offsetInBytes, 0, minOf(sizeInBytes, clip.size))
                return minOf(sizeInBytes, clip.size)
            }
        })
        var request = ""
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 1).apply {
            createContext("/") { ex ->
                request = ex.requestHeaders.getFirst("Authorization") + String(ex.requestBody.readBytes(), Charsets.ISO_8859_1)
                val reply = "{\"text\":\" hello world \"}".toByteArray()
                ex.sendResponseHeaders(200, reply.size.toLong()); ex.responseBody.use { it.write(reply) }
            }
            start()
        }
        // Points the groq.endpoint system property at the local server. The finally block clears
        // it so it does not leak into other tests.
        System.setProperty("groq.endpoint", "http://127.0.0.1:${server.address.port}/v1/audio/transcriptions")
        try {
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
            pair()
            model.setGroqKey("gsk-1")
            rule.onNodeWithTag("cursor").performTextInput("say")
            rule.onNodeWithTag("mic:Cursor").performClick()
            awaitText("Stop")
            rule.onNodeWithTag("mic:Cursor").performClick()
            // The reply's " hello world " is joined after say with one space and the trailing
            // space dropped, so the field reads say hello world.
            expect("text \" hello world\"")
            awaitText("say hello world")
            assertTrue(request.startsWith("Bearer gsk-1"))
            // RIFF opens a WAV file, so the clip was uploaded wrapped as WAV.
            assertTrue(request.contains("RIFF") && request.contains(String(clip, Charsets.ISO_8859_1)))

            // With a blank key the second recording ends in the note and the key stays empty.
            model.setGroqKey("")
            rule.onNodeWithText("Keyboard").performClick()
            rule.onNodeWithTag("mic:Message").performClick()
            awaitText("Stop")
            rule.onNodeWithTag("mic:Message").performClick()
            awaitText("Add a Groq API key in Settings first.")
            assertEquals("", model.groqKey())
        } finally {
            System.clearProperty("groq.endpoint")
            server.stop(0)
        }
    }
}
