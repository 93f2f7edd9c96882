/*
 * Captures microphone audio as raw PCM in memory on a daemon thread, then wraps it in a WAV header
 * and posts it as a multipart form to the transcription endpoint, returning the recognised text.
 * The calls must run in order: start() opens the recorder and the reader thread, then
 * stopAndTranscribe() or cancel() stops both and takes the bytes. start, cancel and stopRecording
 * are synchronized and share `recorder`, `reader` and `pcm`. The clip is capped at MAX_SECONDS.
 * join() appends a transcript to text the user already has.
 */
package com.calbetix.pad

import android.annotation.SuppressLint
import android.app.Application
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONObject

/** Records the microphone (16 kHz mono PCM16) and has Groq's speech-to-text endpoint write it
 *  down. The system property `groq.endpoint` points it elsewhere. */
class GroqWhisper(@Suppress("UNUSED_PARAMETER") app: Application) {
    private var recorder: AudioRecord? = null
    private var reader: Thread? = null
    private var pcm = ByteArrayOutputStream()

    /** Opens the microphone and starts keeping what it hears. */
    @SuppressLint("MissingPermission")
    @Synchronized
    fun start() {
        // Any recording still running is stopped and its clip dropped before a new one opens.
        cancel()
        // RATE / 5 is 3,200 bytes, which is 0.1 s of 16-bit mono audio at 16,000 samples per
        // second, so each read buffer holds at least a tenth of a second.
        val size = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            .coerceAtLeast(RATE / 5)
        val record = AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT, size)
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            throw IOException("The microphone is not available.")
        }
        // Each recording gets a fresh buffer. The thread captures `out` and not the field, so it
        // keeps writing only to its own clip.
        val out = ByteArrayOutputStream().also { pcm = it }
        record.startRecording()
        recorder = record
        reader = Thread {
            val buffer = ByteArray(size)
            // The loop ends when stopRecording interrupts the thread, or when read returns a
            // negative error code.
            while (!Thread.currentThread().isInterrupted) {
                // The cap is 16,000 × 2 × 120 = 3,840,000 bytes, which is 120 s. The size is
                // checked before the write, so the last chunk may run slightly past it.
                val n = record.read(buffer, 0, buffer.size)
                if (n < 0) break
                // Past the longest clip the rest is dropped.
                synchronized(out) { if (out.size() < RATE * 2 * MAX_SECONDS) out.write(buffer, 0, n) }
            }
        }.apply { isDaemon = true; start() }
    }

    /** Stops recording and returns what was said. Throws with a short message for the user. */
    fun stopAndTranscribe(key: String): String {
        val audio = stopRecording()
        // The recording is stopped before the key is checked, so a missing key still releases the
        // microphone and drops the clip.
        if (key.isBlank()) throw IllegalStateException("Add a Groq API key in Settings first.")
        return transcribe(wav(audio), key.trim())
    }

    /** Stops recording and drops the clip. */
    @Synchronized
    fun cancel() {
        stopRecording()
    }

    @Synchronized
    private fun stopRecording(): ByteArray {
        // With no recorder running, the result is an empty clip, so cancel() when idle is
        // harmless.
        val record = recorder ?: return ByteArray(0)
        recorder = null
        // The order matters. Interrupt the thread, stop the recorder so a blocked read returns,
        // wait up to one second for the thread, and only then release the recorder it was reading
        // from.
        reader?.interrupt()
        try { record.stop() } catch (_: IllegalStateException) {}
        reader?.join(1_000)
        reader = null
        record.release()
        // The copy is taken under the same lock the reader thread writes under.
        return synchronized(pcm) { pcm.toByteArray() }
    }

    private fun transcribe(wav: ByteArray, key: String): String {
        // The boundary comes from nanoTime, so each request gets its own separator.
        val boundary = "----pad" + System.nanoTime()
        val body = ByteArrayOutputStream().apply {
            fun text(s: String) = write(s.toByteArray())
            text("--$boundary\r\nContent-Disposition: form-data; name=\"model\"\r\n\r\n$MODEL\r\n")
            text("--$boundary\r\nContent-Disposition: form-data; name=\"response_format\"\r\n\r\njson\r\n")
            text("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"speech.wav\"\r\n")
            text("Content-Type: audio/wav\r\n\r\n")
            write(wav)
            // The boundary followed by `--` closes the multipart body.
            text("\r\n--$boundary--\r\n")
        }.toByteArray()
        val http = URL(System.getProperty("groq.endpoint") ?: ENDPOINT).openConnection() as HttpURLConnection
        try {
            http.requestMethod = "POST"
            http.doOutput = true
            http.connectTimeout = 15_000
            http.readTimeout = 60_000
            http.setRequestProperty("Authorization", "Bearer $key")
            http.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            // The whole body is built in memory first, so its exact length can be declared up
            // front.
            http.setFixedLengthStreamingMode(body.size)
            http.outputStream.use { it.write(body) }
            val code = http.responseCode
            // A 401 gets a message about the key; any other status outside 200–299 reports its
            // code.
            if (code !in 200..299) {
                throw IOException(if (code == 401) "Groq did not accept the API key." else "Transcription failed (HTTP $code).")
            }
            val reply = http.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
            // optString gives an empty string when the reply has no "text" field.
            return JSONObject(reply).optString("text").trim()
        } finally {
            http.disconnect()
        }
    }

    companion object {
        private const val RATE = 16_000
        private const val MAX_SECONDS = 120
        private const val ENDPOINT = "https://api.groq.com/openai/v1/audio/transcriptions"
        private const val MODEL = "whisper-large-v3-turbo"

        /** Adds what was said to the end of [current], a space between them where needed. */
        fun join(current: String, spoken: String): String {
            // Examples: join("hello", " world ") gives "hello world"; join("hi ", "there") gives
            // "hi there" with no second space; a blank `spoken` returns `current` unchanged.
            val words = spoken.trim()
            return when {
                words.isEmpty() -> current
                current.isEmpty() || current.last().isWhitespace() -> current + words
                else -> "$current $words"
            }
        }

        /** 16 kHz mono 16-bit PCM wrapped in a WAV header. */
        private fun wav(pcm: ByteArray): ByteArray = ByteBuffer.allocate(44 + pcm.size).order(ByteOrder.LITTLE_ENDIAN).apply {
            // The 44-byte little-endian RIFF/WAVE header; the RIFF size is 36 + data length, which
            // is the file size minus the first 8 bytes.
            put("RIFF".toByteArray()); putInt(36 + pcm.size); put("WAVE".toByteArray())
            // The fmt chunk is 16 bytes long, with format 1 (linear PCM) and 1 channel.
            put("fmt ".toByteArray()); putInt(16); putShort(1); putShort(1)
            // The byte rate is 16,000 × 2 = 32,000, the block align is 2 bytes per frame, and
            // there are 16 bits per sample.
            putInt(RATE); putInt(RATE * 2); putShort(2); putShort(16)
            put("data".toByteArray()); putInt(pcm.size); put(pcm)
        }.array()
    }
}
