package com.calbetix.pad

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.SecureRandom
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The values the app remembers locally, with the secrets encrypted at rest. */
class Store @Throws(IOException::class, GeneralSecurityException::class) constructor(context: Context) {

    /** The known computers, published so the pad can show changes at once. */
    private val _computers = MutableStateFlow<List<Computer>>(emptyList())
    val computers: StateFlow<List<Computer>> = _computers

    /** The values that need real protection. A working token lets a pad
     *  move the mouse and type on the paired computer, so it is sealed with a
     *  key the Android keystore keeps to itself. */
    private val secrets: SharedPreferences =
        EncryptedSharedPreferences.create(
            context.applicationContext,
            "remotecontrol_secrets",
            MasterKey.Builder(context.applicationContext)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )

    /** Settings that are not secret. */
    private val plain: SharedPreferences =
        context.applicationContext.getSharedPreferences(
            "remotecontrol_settings", Context.MODE_PRIVATE)

    /**
     * Loading here, before anything can read the list, also moves an entry in the old one-computer
     * shape over first.
     */
    init { _computers.value = load() }

    /** The computer the pad connects to, or null before anything is paired. */
    fun active(): Computer? {
        // The active computer is kept as a place rather than a copy, so a stored place no longer
        // in the list reads as nothing active.
        val host = secrets.getString(ACTIVE_HOST, null) ?: return null
        val port = secrets.getInt(ACTIVE_PORT, Protocol.DEFAULT_PORT)
        return _computers.value.firstOrNull { it.host == host && it.port == port }
    }

    /** Remember a computer and make it the active one. A computer already known
     *  at the same place only changes its name. */
    fun remember(name: String, host: String, port: Int): Computer {
        val where = host.trim()
        val label = name.trim().ifBlank { where }
        // A name match counts only when a real name was given. A blank name falls back to the
        // host, and must never claim another computer by its name.
        val existing = _computers.value.firstOrNull { it.host == where && it.port == port }
            ?: _computers.value.firstOrNull { it.name == label && label != where }
        val computer = if (existing == null) {
            Computer(label, where, port)
        } else {
            // The copy keeps the token and fingerprint, so naming or moving a known computer does
            // not undo its pairing.
            existing.copy(name = label, host = where, port = port)
        }
        if (existing == null) write(_computers.value + computer) else replace(existing, computer)
        // Both new and known computers always become the active one.
        setActive(computer.host, computer.port)
        return computer
    }

    /** Change how the active computer is labelled and where it lives, keeping
     *  its pairing. */
    fun renameActive(name: String, host: String, port: Int) {
        val computer = active() ?: return
        val label = name.trim().ifBlank { computer.name }
        val renamed = computer.copy(name = label, host = host, port = port)
        replace(computer, renamed)
        // Without this the renamed computer is not found by active(), which matches on host and
        // port, so it would stop being active.
        setActive(renamed.host, renamed.port)
    }

    /** Remember the token a computer handed over the moment it finished pairing,
     *  and the face it presented. */
    fun saveActiveToken(token: ByteArray, fingerprint: String?) {
        val computer = active() ?: return
        // The fingerprint is stored in lower case. A null one keeps the fingerprint already held.
        replace(computer, computer.copy(
            token = Base64.encodeToString(token, Base64.NO_WRAP),
            fingerprint = (fingerprint?.lowercase() ?: computer.fingerprint)))
    }

    /** The computer turned the pad away, so the token is dead. */
    fun clearActiveToken() {
        val computer = active() ?: return
        replace(computer, computer.copy(token = null))
    }

    /**
     * A stored token that does not decode to exactly 32 bytes reads as none.
     */
    fun activeToken(): ByteArray? = tokenOf(active())

    /** The token stored for [computer], read by the same rule. */
    fun tokenOf(computer: Computer?): ByteArray? = computer?.token
        ?.let { Base64.decode(it, Base64.NO_WRAP) }
        ?.takeIf { it.size == 32 }

    /** The face the active computer presented, or nothing to hold it to yet. */
    fun activeFingerprint(): String? = active()?.fingerprint?.takeIf { it.length == 64 }

    /** A computer the phone heard advertising itself. Only where it lives may
     *  change; the name and token are kept. */
    fun noteDiscovered(name: String, host: String, port: Int) {
        // Matched by name alone, so an unknown name is ignored and only the first of two equal
        // names is moved.
        val computer = _computers.value.firstOrNull { it.name == name } ?: return
        if (computer.host == host && computer.port == port) return
        // This must be worked out before the move, since afterwards active() still points at the
        // old place and finds nothing.
        val wasActive = active()?.let { it.host == computer.host && it.port == computer.port } == true
        replace(computer, computer.copy(host = host, port = port))
        if (wasActive) setActive(host, port)
    }

    /** Forget a computer and, with it, the pairing to it. */
    fun remove(host: String, port: Int) {
        val removedActive = active()
        val remaining = _computers.value
            .filterNot { it.host == host && it.port == port }
        write(remaining)
        // The active place is cleared only when it was the removed one. The token went with the
        // list entry.
        if (removedActive != null && removedActive.host == host && removedActive.port == port) {
            secrets.edit().remove(ACTIVE_HOST).remove(ACTIVE_PORT).commit()
        }
    }

    /** A stable random identity for this phone. */
    fun phoneId(): ByteArray {
        val saved = secrets.getString(PHONE_ID, null)
        if (saved != null) {
            val bytes = Base64.decode(saved, Base64.NO_WRAP)
            // A saved id of any other length is replaced, so callers always get 16 bytes (24
            // Base64 characters).
            if (bytes.size == 16) return bytes
        }
        val fresh = ByteArray(16).also { SecureRandom().nextBytes(it) }
        // Committed at once so the next call returns the same id.
        secrets.edit().putString(PHONE_ID, Base64.encodeToString(fresh, Base64.NO_WRAP)).commit()
        return fresh
    }

    /**
     * Clamped both ways, so an out-of-range stored value reads within bounds, for example 5.0
     * reads as 3.0.
     */
    var sensitivity: Float
        get() = plain.getFloat(SENSITIVITY, 1.0f).coerceIn(0.3f, 3.0f)
        set(value) {
            plain.edit().putFloat(SENSITIVITY, value.coerceIn(0.3f, 3.0f)).apply()
        }

    /**
     * Same clamping, with a wider top of 10.0.
     */
    var scrollSpeed: Float
        get() = plain.getFloat(SCROLL, 1.0f).coerceIn(0.3f, 10.0f)
        set(value) {
            plain.edit().putFloat(SCROLL, value.coerceIn(0.3f, 10.0f)).apply()
        }

    /** Whether buttons show words instead of glyphs. */
    var wordButtons: Boolean
        get() = plain.getBoolean(WORDS, false)
        set(value) {
            plain.edit().putBoolean(WORDS, value).apply()
        }

    /** Whether the buttons are actually on the screen. */
    var controlsOpen: Boolean
        get() = plain.getBoolean(CONTROLS, false)
        set(value) {
            plain.edit().putBoolean(CONTROLS, value).apply()
        }

    /** The Groq key is a secret, so it gets the same protection as the token. */
    var groqKey: String
        get() = secrets.getString(GROQ_KEY, null) ?: ""
        set(value) {
            // Reads as an empty string when never set.
            secrets.edit().putString(GROQ_KEY, value.trim()).apply()
        }

    /** The keys a person wrote down. They are not a secret. */
    fun hotkeys(): List<Hotkey> =
        HotkeyBook.decode(plain.getString(HOTKEYS, null) ?: "")

    fun saveHotkeys(items: List<Hotkey>) {
        plain.edit().putString(HOTKEYS, HotkeyBook.encode(items)).apply()
    }

    /** What the phone's own buttons show, merged with the user's hotkeys. */
    fun buttonLayout(): List<ButtonFace> {
        val hotkeys = hotkeys()
        // The first read builds the defaults from the current hotkeys and saves them.
        val saved = plain.getString(BUTTONS, null) ?: run {
            val built = ButtonBook.defaults(wordButtons, hotkeys)
            saveButtonLayout(built)
            return built
        }
        val stored = ButtonBook.decode(saved)
        val layout = ButtonBook.merge(stored, hotkeys, wordButtons)
        // Written back only when merging the hotkeys changed something.
        if (layout != stored) saveButtonLayout(layout)
        return layout
    }

    fun saveButtonLayout(items: List<ButtonFace>) {
        plain.edit().putString(BUTTONS, ButtonBook.encode(items)).apply()
    }

    /** The buttons for the PC, built without the hotkey book. */
    fun pcLayout(): List<ButtonFace> {
        val saved = plain.getString(PC_BUTTONS, null) ?: run {
            val built = PcBook.defaults(wordButtons)
            savePcLayout(built)
            return built
        }
        val stored = ButtonBook.decode(saved)
        // The merge follows wordButtons, not the hotkeys.
        val layout = PcBook.merge(stored, wordButtons)
        if (layout != stored) savePcLayout(layout)
        return layout
    }

    fun savePcLayout(items: List<ButtonFace>) {
        plain.edit().putString(PC_BUTTONS, ButtonBook.encode(items)).apply()
    }

    /** The saved computers, moving an old single-computer entry into the list
     *  on first read. A list that cannot be read yields no computers. */
    private fun load(): List<Computer> {
        val book = secrets.getString(COMPUTERS, null)
        if (book != null) {
            // An unreadable list is left on disk and gives way at the next write.
            return try { ComputerBook.decode(book) } catch (e: RuntimeException) {
                Log.e(TAG, "could not read saved computers", e)
                emptyList()
            }
        }
        val host = secrets.getString(HOST, null)?.trim().orEmpty()
        // A blank old host means there was nothing to move.
        if (host.isEmpty()) return emptyList()
        val name = secrets.getString(NAME, null)?.trim()?.ifBlank { host } ?: host
        val port = secrets.getInt(PORT, Protocol.DEFAULT_PORT)
        val computer = Computer(
            name = name,
            host = host,
            port = port,
            token = secrets.getString(TOKEN, null)?.takeIf { it.isNotBlank() },
            fingerprint = secrets.getString(FINGERPRINT, null)?.takeIf { it.length == 64 },
        )
        // Move the old one-computer shape out in the same step that writes the
        // list, so a crash between the two can never lose the pairing.
        secrets.edit()
            .remove(TOKEN).remove(FINGERPRINT).remove(NAME).remove(HOST).remove(PORT)
            .putString(COMPUTERS, ComputerBook.encode(listOf(computer)))
            .putString(ACTIVE_HOST, computer.host).putInt(ACTIVE_PORT, computer.port)
            .commit()
        // The flow is not set here. The init block publishes what this returns.
        return listOf(computer)
    }

    private fun replace(old: Computer, new: Computer) =
        write(ComputerBook.replace(_computers.value, old, new))

    /** Synchronous, so the list is on disk before it is published. */
    private fun write(computers: List<Computer>) {
        secrets.edit().putString(COMPUTERS, ComputerBook.encode(computers)).commit()
        _computers.value = computers
    }

    private fun setActive(host: String, port: Int) {
        secrets.edit()
            .putString(ACTIVE_HOST, host)
            .putInt(ACTIVE_PORT, port)
            .commit()
    }

    private companion object {
        const val TAG = "RemoteControl"
        const val PHONE_ID = "phone_id"
        const val GROQ_KEY = "groq_key"
        const val COMPUTERS = "computers"
        const val ACTIVE_HOST = "active_host"
        const val ACTIVE_PORT = "active_port"
        const val HOTKEYS = "hotkeys"
        /**
         * These five keys are read only to move the old one-computer shape.
         */
        const val HOST = "host"
        const val PORT = "port"
        const val TOKEN = "token"
        const val FINGERPRINT = "fingerprint"
        const val NAME = "name"
        const val SENSITIVITY = "sensitivity"
        const val SCROLL = "scroll_speed"
        const val WORDS = "word_buttons"
        const val CONTROLS = "controls_open"
        const val BUTTONS = "button_layout"
        const val PC_BUTTONS = "pc_layout"
    }
}
