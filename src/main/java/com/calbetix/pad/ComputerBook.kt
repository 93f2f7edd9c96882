package com.calbetix.pad

/** Pure saved-computers logic, JSON round-trip, and matching seen → saved. */
object ComputerBook {
    /**
     * Fields are written in a fixed order, and token and fingerprint are left out entirely when
     * null; decode treats a missing key the same as null.
     */
    fun encode(items: List<Computer>): String = buildString {
        append('[')
        items.forEachIndexed { i, c ->
            if (i > 0) append(',')
            append('{')
            append("\"name\":${json(c.name)},")
            append("\"host\":${json(c.host)},")
            append("\"port\":${c.port}")
            c.token?.let { append(",\"token\":${json(it)}") }
            c.fingerprint?.let { append(",\"fingerprint\":${json(it)}") }
            append('}')
        }
        append(']')
    }

    /**
     * Malformed records are dropped rather than failing the whole list: a missing name, host or
     * port, a blank host, or a port outside 1..65535 skips that entry.
     */
    fun decode(text: String): List<Computer> {
        if (text.isBlank()) return emptyList()
        return objects(text).mapNotNull { o ->
            val name = field(o, "name") ?: return@mapNotNull null
            val host = field(o, "host") ?: return@mapNotNull null
            val port = field(o, "port")?.toIntOrNull() ?: return@mapNotNull null
            if (host.isBlank() || port !in 1..65535) return@mapNotNull null
            val token = field(o, "token")?.takeIf { it.isNotBlank() }
            // Any fingerprint that is not exactly 64 characters is discarded, not rejected with
            // the record.
            val fingerprint = field(o, "fingerprint")?.takeIf { it.length == 64 }
            Computer(if (name.isBlank()) host else name, host, port, token, fingerprint)
        }
    }

    /**
     * Returns each top-level {...} span; braces inside quoted strings are ignored, and an object
     * with no closing brace is not returned.
     */
    private fun objects(text: String): List<String> {
        val out = ArrayList<String>()
        var i = 0
        while (i < text.length) {
            if (text[i] != '{') { i++; continue }
            var depth = 0; var inStr = false; var esc = false; var j = i
            while (j < text.length) {
                val c = text[j]
                if (inStr) {
                    if (esc) esc = false
                    else if (c == '\\') esc = true
                    else if (c == '"') inStr = false
                } else when (c) {
                    '"' -> inStr = true
                    '{' -> depth++
                    '}' -> { depth--; if (depth == 0) { out.add(text.substring(i, j + 1)); break } }
                }
                j++
            }
            // Resuming past the closing brace means nested objects stay inside their parent and
            // are never returned on their own.
            i = j + 1
        }
        return out
    }

    /**
     * Every machine the user should see in the picker, even for legacy
     * entries with no stored token: saved records first in their own
     * order (reporting status from any live announcement on the same
     * endpoint or — for never-renamed records — the same name), then
     * every seen machine no saved record accounts for, flagged as not
     * saved.
     */
    fun browseList(saved: List<Computer>, seen: List<SeenComputer>): List<BrowseEntry> {
        // Each seen entry is claimed by at most one saved record, and earlier saved records claim
        // first.
        val usedSeen = HashSet<Int>()
        fun matchSeen(c: Computer): Int? {
            // An endpoint match is tried on all seen entries before any name fallback.
            seen.forEachIndexed { i, s -> if (i !in usedSeen && s.host == c.host && s.port == c.port) return i }
            // Name fallback only for never-renamed (still default-named)
            // records; renamed ones match strictly, which is also what
            // keeps duplicate default names from cross-matching among
            // unpaired entries.
            if (c.name == c.host) return null
            seen.forEachIndexed { i, s -> if (i !in usedSeen && s.name == c.name) return i }
            return null
        }
        val first = saved.map { c ->
            val i = matchSeen(c)
            if (i != null) usedSeen.add(i)
            val s = i?.let { seen[it] }
            // The displayed endpoint follows the live announcement, while the trailing host and
            // port keep the saved record's own endpoint.
            BrowseEntry(
                s?.name?.takeIf { it.isNotBlank() } ?: c.name,
                s?.host ?: c.host,
                s?.port ?: c.port,
                true,
                c.paired,
                c.host,
                c.port,
            )
        }
        // Unclaimed seen entries are still hidden when a saved record shares their endpoint, for
        // example a second announcement from the same host and port.
        val unknown = seen.filterIndexed { i, s ->
            i !in usedSeen &&
                !saved.any { it.host == s.host && it.port == s.port } &&
                // Already accounted for under a retired endpoint's record.
                !saved.any { it.name == s.name && it.name != it.host }
        }.map { s ->
            BrowseEntry(s.name.ifBlank { s.host }, s.host, s.port, false, false)
        }
        return first + unknown
    }

    /** Replaces [previous] with [next] in place; appends [next] when
     *  [previous] is not in the list. */
    fun replace(items: List<Computer>, previous: Computer, next: Computer): List<Computer> {
        // Matches by equals, and only the first equal element is replaced.
        val i = items.indexOf(previous)
        return if (i < 0) items + next
        else items.toMutableList().also { it[i] = next }
    }

    /**
     * Escapes only quote, backslash and newline; readString turns these back, so such names
     * round-trip.
     */
    private fun json(s: String): String = buildString {
        append('"')
        for (c in s) when (c) {
            '"' -> append("\\\"")
            '\\' -> append("\\\\")
            '\n' -> append("\\n")
            else -> append(c)
        }
        append('"')
    }

    /**
     * An occurrence of the quoted key that is not followed by a colon is skipped, so the same text
     * appearing as a value does not match.
     */
    private fun field(body: String, key: String): String? {
        val needle = "\"$key\""
        var from = body.indexOf(needle)
        while (from >= 0) {
            var i = from + needle.length
            while (i < body.length && body[i].isWhitespace()) i++
            if (i < body.length && body[i] == ':') {
                i++
                while (i < body.length && body[i].isWhitespace()) i++
                if (i >= body.length) return null
                return if (body[i] == '"') readString(body, i)
                else readNumber(body, i)
            }
            from = body.indexOf(needle, from + needle.length)
        }
        return null
    }

    /**
     * Returns "" when no digits follow, which toIntOrNull turns into null; "8080.5" reads as
     * "8080".
     */
    private fun readNumber(body: String, start: Int): String {
        var i = start
        if (i < body.length && body[i] == '-') i++
        while (i < body.length && body[i].isDigit()) i++
        return body.substring(start, i)
    }

    private fun readString(body: String, quote: Int): String {
        val sb = StringBuilder()
        var i = quote + 1
        while (i < body.length) {
            val c = body[i]
            // Only \n is translated; any other escaped character is kept literally, so \t becomes
            // 't'.
            if (c == '\\' && i + 1 < body.length) { sb.append(if (body[i + 1] == 'n') '\n' else body[i + 1]); i += 2 }
            else if (c == '"') return sb.toString()
            else { sb.append(c); i++ }
        }
        // An unterminated string yields whatever was read up to the end.
        return sb.toString()
    }
}
