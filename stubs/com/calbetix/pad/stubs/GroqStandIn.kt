/*
 * Stand-in for Groq's speech-to-text endpoint (a server that can't be had here): a small HTTP
 * server on this machine taking the same multipart request, refusing a blank key as the real one
 * does, and handing the audio to Debian's pocketsphinx (pocketsphinx_continuous) to write it down.
 * It answers {"text": "..."}. Run: bash stubs/run GroqStandIn [port], then start the app with
 * -Dgroq.endpoint=http://127.0.0.1:PORT/openai/v1/audio/transcriptions (see README).
 */
package com.calbetix.pad.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * Serves the transcription path on the loopback interface: each POST's multipart "file" part goes
 * to pocketsphinx_continuous, and its output lines, joined, come back as {"text": ...} JSON.
 */
class GroqStandIn(port: Int = 8765) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 8)
    val port: Int get() = server.address.port
    val endpoint: String get() = "http://127.0.0.1:$port/openai/v1/audio/transcriptions"

    init {
        server.createContext("/openai/v1/audio/transcriptions") { exchange -> exchange.use { handle(it) } }
        server.start()
        println("speech-to-text stand-in at $endpoint")
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val key = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer")?.trim().orEmpty()
        if (exchange.requestMethod != "POST") return answer(exchange, 405, error("Use POST."))
        // Any non-blank bearer key passes here, while the real service checks the key and refuses
        // unknown ones with 401.
        if (key.isEmpty()) return answer(exchange, 401, error("Invalid API Key"))
        val boundary = exchange.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")
            ?.takeIf { it.isNotEmpty() } ?: return answer(exchange, 400, error("Expected multipart/form-data."))
        // Only the "file" part is read, and model and other form fields are ignored, while the
        // real endpoint requires a model field.
        val audio = part(exchange.requestBody.readBytes(), boundary, "file")
            ?: return answer(exchange, 400, error("No file in the request."))
        val wav = File.createTempFile("speech", ".wav")
        try {
            wav.writeBytes(audio)
            val run = ProcessBuilder("pocketsphinx_continuous", "-infile", wav.path, "-logfn", "/dev/null").start()
            val words = run.inputStream.bufferedReader().readLines().joinToString(" ") { it.trim() }.trim()
            run.waitFor()
            println("heard: $words")
            answer(exchange, 200, "{\"text\":${json(words)}}")
        } finally {
            wav.delete()
        }
    }

    companion object {
        private fun error(message: String) = "{\"error\":{\"message\":${json(message)}}}"

        private fun json(s: String) = buildString {
            append('"')
            for (c in s) when {
                c == '"' || c == '\\' -> append('\\').append(c)
                c < ' ' -> append("\\u%04x".format(c.code))
                else -> append(c)
            }
            append('"')
        }

        private fun answer(exchange: HttpExchange, code: Int, body: String) {
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        }

        /** The body of the multipart part named [name]. */
        private fun part(body: ByteArray, boundary: String, name: String): ByteArray? {
            val text = String(body, Charsets.ISO_8859_1)
            val delimiter = "--$boundary"
            for (piece in text.split(delimiter)) {
                val head = piece.substringBefore("\r\n\r\n", "")
                if (!head.contains("name=\"$name\"")) continue
                return piece.substring(head.length + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            }
            return null
        }

        @JvmStatic
        fun main(args: Array<String>) {
            GroqStandIn(args.getOrNull(0)?.toInt() ?: 8765)
            Thread.currentThread().join()
        }
    }
}
