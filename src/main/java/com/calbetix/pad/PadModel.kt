package com.calbetix.pad

import android.app.Application
import android.view.KeyEvent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** Line delete: home, shift+end, backspace. */
fun lineDeleteSteps(): List<Pair<List<Int>, Int>> =
  listOf(emptyList<Int>() to Evdev.HOME, listOf(Evdev.LEFTSHIFT) to Evdev.END, emptyList<Int>() to Evdev.BACKSPACE)

/** Holds the app's state and wires the finder, store and connection session
 *  together. */
class PadModel(app: Application) : AndroidViewModel(app) {
    private val store = Store(app)

    /** Paired computers. */
    val computers = store.computers
    val finder = Finder(app)
    val session = Session(store, viewModelScope)

    private val _sensitivity = MutableStateFlow(store.sensitivity)
    val sensitivity: StateFlow<Float> = _sensitivity

    private val _scrollSpeed = MutableStateFlow(store.scrollSpeed)
    val scrollSpeed: StateFlow<Float> = _scrollSpeed

    /** Modifiers held down between presses. */
    private val _held = MutableStateFlow<Set<Int>>(emptySet())
    val held: StateFlow<Set<Int>> = _held

    /** True when a text field on this device has keyboard focus, so Android is
     *  typing into that field and we must not also send keys from here. */
    val typing = MutableStateFlow(false)
    /** Names of the fields currently holding keyboard focus. Typing stops when
     *  the last of them leaves rather than when the first one does. */
    private val typers = mutableSetOf<String>()

    fun setTyper(id: String, focused: Boolean) {
        // Keyed by id, so a repeated focus from one field counts once, and losing focus for an id
        // not in the set changes nothing.
        if (focused) typers += id else typers -= id
        typing.value = typers.isNotEmpty()
    }

    private val _hotkeys = MutableStateFlow(store.hotkeys())
    val hotkeys: StateFlow<List<Hotkey>> = _hotkeys

    private val _buttons = MutableStateFlow(store.buttonLayout())
    val buttons: StateFlow<List<ButtonFace>> = _buttons

    /** The keyboard row's buttons, reordered and hidden separately from the
     *  grid above. */
    private val _pcButtons = MutableStateFlow(store.pcLayout())
    val pcButtons: StateFlow<List<ButtonFace>> = _pcButtons

    private val _controlsOpen = MutableStateFlow(store.controlsOpen)
    /** Whether the controls panel is open. */
    val controlsOpen: StateFlow<Boolean> = _controlsOpen

    private val _wordButtons = MutableStateFlow(store.wordButtons)
    /** Whether buttons are labelled with words rather than symbols. */
    val wordButtons: StateFlow<Boolean> = _wordButtons

    private val whisper = GroqWhisper(app)
    /** True while a dictation holds the microphone. One guard for every button
     *  and hotkey that dictates. */
    private val micBusy = AtomicBoolean(false)

    private val _listening = MutableStateFlow(false)
    /** True while recording. */
    val listening: StateFlow<Boolean> = _listening

    private val _dictateTarget = MutableStateFlow(DictateTarget.Message)
    val dictateTarget: StateFlow<DictateTarget> = _dictateTarget

    private val _dictateNote = MutableStateFlow<String?>(null)
    val dictateNote: StateFlow<String?> = _dictateNote

    /** What was said, together with where it should go. */
    private val _spoken = MutableSharedFlow<Pair<DictateTarget, String>>(extraBufferCapacity = 4)
    val spoken: SharedFlow<Pair<DictateTarget, String>> = _spoken

    init {
        // Remember every computer that discovery turns up.
        viewModelScope.launch {
            // Every list the finder emits is recorded, one computer at a time.
            finder.found.collect { list -> list.forEach { store.noteDiscovered(it.name, it.host, it.port) } }
        }

        // Re-press whatever is held whenever the link is live.
        viewModelScope.launch {
            session.phase.collect { phase ->
                if ((phase as? Session.Phase.Pad)?.link == Session.Link.Live) {
                    // Each time the phase reaches Pad with a Live link, every held code is sent
                    // again as a press, so the PC ends up holding the same modifiers as _held
                    // after a link drops and returns.
                    _held.value.forEach { code -> session.send(Protocol.Client.Key(code, 1)) }
                }
            }
        }
    }

    // ---- lifecycle ----------------------------------------------------------

    /** Call when the activity comes forward. */
    fun onForeground() { finder.start(); session.open() }

    /** Call when the activity goes away: drop the link, stop scanning. */
    fun onBackground() { session.close(); finder.stop() }

    // ---- connection ---------------------------------------------------------

    /** Connect to a found computer. */
    fun choose(found: SeenComputer) {
        // Cleared before connecting, or the re-press above would hold the previous computer's
        // modifiers down on this one.
        _held.value = emptySet()
        session.connect(found.name, found.host, found.port)
    }

    /** Fallback when discovery didn't find it. */
    fun connectManual(host: String, port: Int) {
        val h = host.trim()
        // An empty host or a port outside 1..65535 is ignored without any note to the user.
        if (h.isEmpty() || port !in 1..65535) return
        _held.value = emptySet()
        // With no discovered name, the host doubles as the name.
        session.connect(h, h, port)
    }

    /** The pairing code the PC showed. */
    fun submitCode(digits: String) = session.submitCode(digits)

    /** Back to the computer list, hanging up without forgetting anyone. */
    fun stopToBrowse() {
        _held.value = emptySet()
        session.stopToBrowse()
    }

    /** Forget a paired computer so it must be re-paired next time. */
    fun forget(host: String, port: Int) {
        _held.value = emptySet()
        session.forget(host, port)
    }

    fun forgetActive() {
        store.active()?.let { forget(it.host, it.port) }
    }

    // ---- settings -----------------------------------------------------------

    fun setSensitivity(value: Float) {
        // Clamped to 0.3..3.0 before storing, e.g. 5.0 is saved as 3.0.
        val c = value.coerceIn(0.3f, 3.0f)
        _sensitivity.value = c; store.sensitivity = c
    }

    fun setScrollSpeed(value: Float) {
        // Clamped to 0.3..10.0, e.g. 0.1 is saved as 0.3.
        val c = value.coerceIn(0.3f, 10.0f)
        _scrollSpeed.value = c; store.scrollSpeed = c
    }

    // ---- input --------------------------------------------------------------
    //
    // Every method here is a thin layer over session.send; they exist so the UI
    // reads like an input device and the wire format lives in one place.

    fun move(dx: Int, dy: Int) {
        if (dx == 0 && dy == 0) return
        // Each axis is clamped to ±32767, e.g. dx = 40000 is sent as 32767.
        session.send(Protocol.Client.MouseMove(dx.coerceIn(-32767, 32767), dy.coerceIn(-32767, 32767)))
    }

    fun button(button: Int, down: Boolean) =
        session.send(Protocol.Client.MouseButton(button, if (down) 1 else 0))

    fun scroll(vertical: Int, horizontal: Int) {
        if (vertical == 0 && horizontal == 0) return
        // Each axis is clamped to ±8, e.g. vertical = 20 is sent as 8.
        session.send(Protocol.Client.Scroll(vertical.coerceIn(-8, 8), horizontal.coerceIn(-8, 8)))
    }

    fun tapKey(code: Int) {
        session.send(Protocol.Client.Key(code, 1))
        session.send(Protocol.Client.Key(code, 0))
    }

    /** Delete the whole line by running each step of lineDeleteSteps in turn. */
    fun deleteLine() = lineDeleteSteps().forEach { (mods, key) ->
        // A plain key has nothing to hold down; a chord does.
        if (mods.isEmpty()) tapKey(key) else chord(mods, key)
    }

    /** Press or release a modifier we leave held between presses.
     *  Releasing it also stops tracking it. */
    fun toggleSticky(code: Int) {
        val cur = _held.value
        // A code not yet held is pressed and added; a held code is released and removed.
        val on = code !in cur
        _held.value = if (on) cur + code else cur - code
        session.send(Protocol.Client.Key(code, if (on) 1 else 0))
    }

    /** Type a run of text on the PC. */
    fun text(value: String) {
        if (value.isEmpty()) return
        session.send(Protocol.Client.Text(value))
    }

    /** Type "grok" and press Enter. */
    fun typeGrok() {
        text("grok")
        tapKey(Evdev.ENTER)
    }

    /** Paste text into whatever the PC has focused. */
    fun paste(value: String) {
        if (value.isEmpty()) return
        session.send(Protocol.Client.Paste(value))
    }

    /** Press modifiers, tap the key, release. Anything already held stays
     *  held and is left alone on both sides. */
    fun chord(mods: List<Int>, key: Int) {
        // Modifiers equal to the key or already held are neither pressed nor released here. With
        // mods [29, 42] and 29 held, only 42 is pressed and released.
        val press = mods.filterNot { it == key || it in _held.value }
        press.forEach { session.send(Protocol.Client.Key(it, 1)) }
        // A sticky key sits held between presses, so it is released and
        // pressed again to leave it held.
        if (key in _held.value) {
            session.send(Protocol.Client.Key(key, 0))
            session.send(Protocol.Client.Key(key, 1))
        } else {
            session.send(Protocol.Client.Key(key, 1))
            session.send(Protocol.Client.Key(key, 0))
        }
        // Released in the reverse of press order, so the first modifier down is the last one up.
        press.asReversed().forEach { session.send(Protocol.Client.Key(it, 0)) }
    }

    fun setControlsOpen(open: Boolean) {
        _controlsOpen.value = open
        store.controlsOpen = open
    }

    fun setWordButtons(words: Boolean) {
        _wordButtons.value = words
        store.wordButtons = words
        // Both layouts are relabelled and saved to match the new setting.
        storeButtons(ButtonBook.applyWords(_buttons.value, words))
        storePc(ButtonBook.applyWords(_pcButtons.value, words))
    }

    // ---- volume -------------------------------------------------------------

    /** Set the PC's system volume to a percentage, when the PC reports its
     *  volume. */
    fun setVolume(percent: Int) {
        if (!session.volume.value.known) return
        session.send(Protocol.Client.VolumeSet(percent.coerceIn(0, 100)))
    }

    /** Nudge one step: through the mixer when it is answering, through the
     *  volume keys when it is not. */
    fun stepVolume(delta: Int) {
        if (delta == 0) return
        // Only the sign counts: a delta of 5 sends a single step up.
        if (session.volume.value.known) session.send(Protocol.Client.VolumeStep(if (delta > 0) +1 else -1))
        else nudgeVolume(if (delta > 0) +1 else -1)
    }

    /** Press the volume keys instead, for a PC whose mixer is not answering. */
    fun nudgeVolume(steps: Int) {
        // Does nothing while the mixer reports its volume, so the keys never add to a mixer
        // change.
        if (steps == 0 || session.volume.value.known) return
        val code = if (steps > 0) Evdev.VOLUMEUP else Evdev.VOLUMEDOWN
        // At most 8 taps per call, e.g. steps = -20 taps volume-down 8 times.
        repeat(Math.abs(steps).coerceAtMost(8)) { tapKey(code) }
    }

    fun toggleMute() {
        if (session.volume.value.known) session.send(Protocol.Client.Mute)
        else tapKey(Evdev.MUTE)
    }

    // ---- power --------------------------------------------------------------

    /** Ask the PC to carry out a power action. */
    fun power(action: Int) = session.send(Protocol.Client.Power(action))

    fun groqKey(): String = store.groqKey
    fun setGroqKey(value: String) { store.groqKey = value }

    fun saveHotkey(hotkey: Hotkey) {
        // A hotkey with the same id is replaced; the saved one goes to the end of the list.
        val all = (_hotkeys.value.filterNot { it.id == hotkey.id } + hotkey)
        _hotkeys.value = all
        store.saveHotkeys(all)
        // Keep the grid in step with the hotkeys.
        storeButtons(ButtonBook.merge(_buttons.value, all, _wordButtons.value))
    }

    fun removeHotkey(id: String) {
        val all = _hotkeys.value.filterNot { it.id == id }
        _hotkeys.value = all
        store.saveHotkeys(all)
        storeButtons(ButtonBook.merge(_buttons.value, all, _wordButtons.value))
    }

    fun setButtonShown(id: String, shown: Boolean) =
        storeButtons(_buttons.value.map { if (it.id == id) it.copy(shown = shown) else it })

    fun setButtonLook(id: String, word: Boolean, color: String, big: Boolean) {
        // Any colour ChipColors doesn't know is stored as "surface".
        val safe = if (ChipColors.known(color)) color else "surface"
        storeButtons(_buttons.value.map {
            if (it.id == id) it.copy(word = word, color = safe, big = big) else it
        })
    }

    fun moveButton(from: Int, to: Int) = storeButtons(ButtonBook.move(_buttons.value, from, to))

    fun addLine() {
        val next = _buttons.value + ButtonFace(ButtonBook.LINE, shown = true, word = false, color = "surface")
        storeButtons(next)
    }

    fun removeLine(index: Int) {
        // Only lines can be removed.
        if (_buttons.value.getOrNull(index)?.id != ButtonBook.LINE) return
        storeButtons(_buttons.value.filterIndexed { i, _ -> i != index })
    }

    // ---- the keyboard's own keys -------------------------------------------
    //
    // The same verbs as above, aimed at the keyboard row.

    fun setPcShown(id: String, shown: Boolean) =
        storePc(_pcButtons.value.map { if (it.id == id) it.copy(shown = shown) else it })

    fun setPcLook(id: String, word: Boolean, color: String, big: Boolean) {
        val safe = if (ChipColors.known(color)) color else "surface"
        storePc(_pcButtons.value.map {
            if (it.id == id) it.copy(word = word, color = safe, big = big) else it
        })
    }

    fun movePcButton(from: Int, to: Int) = storePc(PcBook.move(_pcButtons.value, from, to))

    fun addPcLine() {
        val next = _pcButtons.value + ButtonFace(ButtonBook.LINE, shown = true, word = false, color = "surface")
        storePc(PcBook.pin(next))
    }

    fun removePcLine(index: Int) {
        // Only lines can be removed.
        if (_pcButtons.value.getOrNull(index)?.id != ButtonBook.LINE) return
        storePc(_pcButtons.value.filterIndexed { i, _ -> i != index })
    }

    private fun storeButtons(b: List<ButtonFace>) {
        _buttons.value = b
        store.saveButtonLayout(b)
    }

    private fun storePc(b: List<ButtonFace>) {
        _pcButtons.value = b
        store.savePcLayout(b)
    }

    // ---- the microphone ----------------------------------------------------

    /** Open the microphone for the given target. It must be given back through
     *  stopDictation or cancelDictation. */
    fun startDictation(target: DictateTarget = DictateTarget.Message) {
        // Only the caller that flips micBusy from false to true goes on; any other start while a
        // dictation holds the microphone returns here.
        if (!micBusy.compareAndSet(false, true)) return
        _dictateTarget.value = target
        _dictateNote.value = null
        viewModelScope.launch(Dispatchers.IO) {
            try {
                whisper.start()
                // Set only once start succeeds, so a stopDictation before this point returns early
                // and leaves micBusy held until a stop or cancel.
                _listening.value = true
            } catch (e: Exception) {
                // Give the microphone back so a later tap can try again.
                _listening.value = false
                whisper.cancel()
                micBusy.set(false)
                _dictateNote.value = "Could not start the microphone."
            }
        }
    }

    /** Stop recording, transcribe, and hand back the words with their target. */
    fun stopDictation() {
        if (!_listening.value) return
        // Set the moment the tap lands, not when the clip arrives, or double
        // tapping uploads the same recording twice.
        val target = _dictateTarget.value
        _listening.value = false
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val words = whisper.stopAndTranscribe(store.groqKey)
                // With a collector attached, tryEmit fails only when the 4-slot buffer is full;
                // the words are then dropped and the note is shown. With no collector, the words
                // are dropped and tryEmit still succeeds.
                if (!_spoken.tryEmit(target to words)) {
                    _dictateNote.value = "Didn't catch that."
                }
            } catch (e: Exception) {
                // A null or blank message falls back to a fixed text, and any message is cut to
                // 160 characters.
                _dictateNote.value = (e.message?.ifBlank { null } ?: "Dictation failed.").take(160)
            } finally {
                // Runs on success and on failure alike, so the microphone is always given back
                // after a stop.
                micBusy.set(false)
            }
        }
    }

    /** Give the microphone back without transcribing. A target only cancels
     *  dictation for that target; null stops whatever is running. */
    fun cancelDictation(target: DictateTarget? = null) {
        // A cancel aimed at another target leaves the running dictation alone.
        if (target != null && _dictateTarget.value != target) return
        _listening.value = false
        viewModelScope.launch(Dispatchers.IO) {
            whisper.cancel()
            // Freed only after whisper.cancel returns, so a new start cannot open the microphone
            // while it is still being released.
            micBusy.set(false)
        }
    }

    // ---- hardware keyboard --------------------------------------------------

    /** Forward a press or release from a USB/Bluetooth keyboard we are being used with.
     *  Returns true when we took it; false means let Android handle it normally. */
    fun consumeKey(event: KeyEvent): Boolean {
        // Keys are taken only while the pad is showing; otherwise Android handles them.
        if (session.phase.value !is Session.Phase.Pad) return false
        // A hard keyboard and a field on this device must not both type.
        if (typing.value) return false
        // Keys with no evdev code go to Android untouched.
        val code = Evdev.fromAndroid(event.keyCode) ?: return false
        // Any action other than a press or release is left to Android.
        if (event.action != KeyEvent.ACTION_DOWN &&
            event.action != KeyEvent.ACTION_UP) return false
        // Holding a key re-fires ACTION_DOWN with repeatCount climbing; repeats
        // are swallowed rather than forwarded.
        if (event.repeatCount > 0) return true
        session.send(Protocol.Client.Key(
            code, if (event.action == KeyEvent.ACTION_DOWN) 1 else 0,
        ))
        return true
    }

    override fun onCleared() {
        // Releases the microphone, the link and the scan when the model is discarded.
        whisper.cancel()
        session.close(); finder.stop()
    }
}
