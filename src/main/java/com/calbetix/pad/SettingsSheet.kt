/*
 * Builds the settings sheet that covers the pad, and switches between three pages through one
 * remembered page value. The main page binds pointer speed, scroll speed, word buttons and a key
 * field straight to PadModel, so each change reaches the model as it is made. The shortcuts page
 * uses Arrange twice, once for the grid and once for the keyboard row. Each list gets an Arranger
 * with the model methods for that list, so the same rows drive either one. Hotkeys are edited
 * inline by HotkeyEditor, and a button's look is edited in LookEditor's dialog; both keep a draft
 * until Save.
 */
package com.calbetix.pad

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.UUID

/**
 * Sets both the height of each arranging row and, converted to pixels in Arrange, the drag step
 * passed to the row drag handlers, so the two stay equal.
 */
private val RowHeight = 48.dp

/** The settings sheet, covering the pad until [close]. */
@Composable
internal fun SettingsSheet(model: PadModel, name: String, close: () -> Unit) {
    // Plain remember, not rememberSaveable, so each time the sheet enters composition anew it
    // opens on the main page.
    var page by remember { mutableStateOf(SettingsPage.Main) }
    // One scrolling column holds every page, so each page puts its children straight into this
    // column and the whole sheet scrolls as one.
    Column(Modifier.fillMaxSize().background(Surface).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        when (page) {
            SettingsPage.Main -> MainPage(model, { page = it }, close)
            SettingsPage.Forget -> {
                Text("Forget $name?", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = Ink)
                Text("The pad hangs up and removes this computer. To use it again, pair it with a new code.", color = Ink)
                Row {
                    // Hangs up and removes the computer through the model, then closes the sheet
                    // rather than going back to the main page.
                    TextButton(onClick = { model.forgetActive(); close() }, content = ComposableSingletonsUi.removeCaption)
                    TextButton(onClick = { page = SettingsPage.Main }, content = ComposableSingletonsUi.cancelCaption)
                }
            }
            // Back from the shortcuts page always lands on the main page, while Done closes the
            // whole sheet.
            SettingsPage.Shortcuts -> ShortcutsPage(model, { page = SettingsPage.Main }, close)
        }
    }
}

@Composable
private fun MainPage(model: PadModel, go: (SettingsPage) -> Unit, close: () -> Unit) {
    val sensitivity by model.sensitivity.collectAsState()
    val scrollSpeed by model.scrollSpeed.collectAsState()
    val words by model.wordButtons.collectAsState()
    // The key is read from the model once, when the page is first composed; later edits live in
    // this state and in the model.
    var key by remember { mutableStateOf(model.groqKey()) }
    Text("Settings", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = Ink)
    // Shows one decimal, e.g. a sensitivity of 2.96 reads "3.0×"; String.format uses the default
    // locale, so the decimal mark can be a comma.
    Text("Pointer speed: ${"%.1f".format(sensitivity)}×", color = Ink)
    // The slider calls its setter on every change during a drag, so the model receives each value
    // in between, not just the last one.
    Slider(sensitivity, SettingsDialogSensitivity(model), Modifier.testTag("sensitivity"), valueRange = 0.3f..3f)
    Text("Scroll speed: ${"%.1f".format(scrollSpeed)}×", color = Ink)
    Slider(scrollSpeed, scrollSpeedSetter(model), Modifier.testTag("scroll"), valueRange = 0.3f..10f)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Words on buttons", Modifier.weight(1f), color = Ink)
        Switch(words, wordButtonsSetter(model), Modifier.testTag("words"))
    }
    // Each keystroke is written to the model at once; there is no separate save step for the key.
    OutlinedTextField(key, { key = it; model.setGroqKey(it) }, Modifier.fillMaxWidth(), singleLine = true,
        label = ComposableSingletonsUi.groqKeyLabel)
    TextButton(onClick = { go(SettingsPage.Shortcuts) }, content = ComposableSingletonsUi.shortcutsCaption)
    TextButton(onClick = { go(SettingsPage.Forget) }) { Text("Forget this computer", color = Danger) }
    Button(onClick = close, content = ComposableSingletonsUi.doneCaption)
}

/**
 * Looks the id up in built-in shortcuts, then in PC buttons, then in hotkeys (by label), and the
 * first match wins; an id found in none is shown as is. For example, a new hotkey whose id is in
 * neither built-in list shows its label.
 */
private fun faceName(id: String, hotkeys: List<Hotkey>): String =
    BuiltInShortcuts.firstOrNull { it.id == id }?.name
        ?: PcButtons.firstOrNull { it.id == id }?.name
        ?: hotkeys.firstOrNull { it.id == id }?.label ?: id

/** What the arranging rows of one list call. */
private class Arranger(
    val show: (String, Boolean) -> Unit,
    val look: (String, Boolean, String, Boolean) -> Unit,
    val move: (Int, Int) -> Unit,
    val addLine: () -> Unit,
    val removeLine: (Int) -> Unit,
)

@Composable
private fun ShortcutsPage(model: PadModel, back: () -> Unit, close: () -> Unit) {
    val faces by model.buttons.collectAsState()
    val pcFaces by model.pcButtons.collectAsState()
    val hotkeys by model.hotkeys.collectAsState()
    var editing by remember { mutableStateOf<Hotkey?>(null) }
    Row {
        TextButton(onClick = back, content = ComposableSingletonsUi.backCaption)
        TextButton(onClick = close, content = ComposableSingletonsUi.doneCaption)
    }
    Text("Shortcuts", fontSize = 18.sp, fontWeight = FontWeight.Bold, color = Ink)
    /**
     * The tag "grid" goes into the row test tags, such as drag:grid:0 and shown:grid:<id>, which
     * keeps them apart from the keyboard row's "pc" tags.
     */
    Arrange("grid", faces, hotkeys, Arranger(model::setButtonShown, model::setButtonLook, model::moveButton, model::addLine, model::removeLine))
    Text("Keyboard row", fontSize = 18.sp, fontWeight = FontWeight.Bold, color = Ink)
    Arrange("pc", pcFaces, hotkeys, Arranger(model::setPcShown, model::setPcLook, model::movePcButton, model::addPcLine, model::removePcLine))
    Text("Hotkeys", fontSize = 18.sp, fontWeight = FontWeight.Bold, color = Ink)
    for (h in hotkeys) Row(verticalAlignment = Alignment.CenterVertically) {
        Text("${h.label} · ${Evdev.chordLabel(h.mods, h.key)}", Modifier.weight(1f), color = Ink)
        TextButton(onClick = { editing = h }, content = ComposableSingletonsUi.editCaption)
    }
    /**
     * A new draft gets "hotkey-" plus the first eight characters of a random UUID, an empty label,
     * no modifiers and key 0. It isn't in the model until HotkeyEditor saves it.
     */
    TextButton(onClick = { editing = Hotkey("hotkey-" + UUID.randomUUID().toString().take(8), "", emptyList(), 0) },
        content = ComposableSingletonsUi.newHotkeyCaption)
    /**
     * A draft counts as saved only if its id is already in the hotkey list; that decides the
     * editor's title and whether Remove appears.
     */
    editing?.let { HotkeyEditor(model, it, hotkeys.any { h -> h.id == it.id }) { editing = null } }
}

/** One list's rows: drag to reorder, show or hide, edit the look; line breaks between them. */
@Composable
private fun Arrange(tag: String, faces: List<ButtonFace>, hotkeys: List<Hotkey>, to: Arranger) {
    // Holds the face whose look dialog is open; null means no dialog.
    var look by remember { mutableStateOf<ButtonFace?>(null) }
    val step = with(LocalDensity.current) { RowHeight.toPx() }
    // pointerInput(Unit) below never restarts its gesture block, so the size, the move callback
    // and the index are read through updated states to see their current values.
    val count = rememberUpdatedState(faces.size)
    val move = rememberUpdatedState(to.move)
    faces.forEachIndexed { i, face ->
        key(if (face.id == ButtonBook.LINE) "line$i" else face.id) {
            // Refreshed on each recomposition, so a gesture that is still running sees the row's
            // new position after a move.
            val index = rememberUpdatedState(i)
            Row(Modifier.fillMaxWidth().height(RowHeight), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.testTag("drag:$tag:$i").size(36.dp).pointerInput(Unit) {
                    awaitEachGesture {
                        // Line-break rows and face rows use different drag handlers, with the same
                        // step, count and move.
                        if (face.id == ButtonBook.LINE) lineBreakRowDrag(step, index, count, move)
                        else arrangeRowDrag(step, index, count, move)
                    }
                }, contentAlignment = Alignment.Center) { Text("≡", color = Ink, fontSize = 20.sp) }
                if (face.id == ButtonBook.LINE) {
                    Text("Line break", Modifier.weight(1f), color = Ink)
                    // Removes by index, so it removes the line break at this row's current
                    // position.
                    TextButton(onClick = { to.removeLine(i) }, content = ComposableSingletonsUi.removeCaption)
                } else {
                    Text(faceName(face.id, hotkeys), Modifier.weight(1f), color = Ink)
                    // Showing or hiding takes effect in the model at once, without the look
                    // dialog.
                    Switch(face.shown, { to.show(face.id, it) }, Modifier.testTag("shown:$tag:${face.id}"))
                    TextButton(onClick = { look = face }, content = ComposableSingletonsUi.editCaption)
                }
            }
        }
    }
    TextButton(onClick = to.addLine, content = ComposableSingletonsUi.newLineCaption)
    // The dialog's save callback adds the face id, so LookEditor itself never sees the id.
    look?.let { LookEditor(it, faceName(it.id, hotkeys), { w, c, b -> to.look(it.id, w, c, b) }) { look = null } }
}

/**
 * Copies the face's word, colour and big flag into local drafts. Nothing reaches save until the
 * confirm button, which saves and then dismisses; Cancel or an outside dismiss discards the
 * drafts. The dialog leaves composition whenever look is cleared, so the next opening starts from
 * fresh drafts.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun LookEditor(face: ButtonFace, name: String, save: (Boolean, String, Boolean) -> Unit, dismiss: () -> Unit) {
    var word by remember { mutableStateOf(face.word) }
    var color by remember { mutableStateOf(face.color) }
    var big by remember { mutableStateOf(face.big) }
    AlertDialog(
        onDismissRequest = dismiss,
        title = { Text(name) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Word", Modifier.weight(1f)); Switch(word, { word = it }, Modifier.testTag("look:word"))
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // One swatch per colour token, filled with the first colour of chipColors; the
                    // selected token gets a 3 dp Accent ring and the others a 1 dp Ink ring.
                    for (token in ChipColors.tokens) {
                        val body = chipColors(token).first
                        Box(Modifier.testTag("look:color:$token").size(32.dp).clip(CircleShape).background(body)
                            .border(if (token == color) 3.dp else 1.dp, if (token == color) Accent else Ink, CircleShape)
                            .clickable { color = token })
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Big", Modifier.weight(1f)); Switch(big, { big = it }, Modifier.testTag("look:big"))
                }
            }
        },
        confirmButton = { TextButton(onClick = { save(word, color, big); dismiss() }, content = ComposableSingletonsUi.saveCaption) },
        dismissButton = { TextButton(onClick = dismiss, content = ComposableSingletonsUi.cancelCaption) },
    )
}

/** Writes a hotkey in place, below the list; a key that Evdev can't read is not saved. */
@Composable
private fun HotkeyEditor(model: PadModel, hotkey: Hotkey, saved: Boolean, dismiss: () -> Unit) {
    var label by remember { mutableStateOf(hotkey.label) }
    // A saved hotkey opens with its current chord as text; a new draft opens empty.
    var keys by remember { mutableStateOf(if (saved) Evdev.chordLabel(hotkey.mods, hotkey.key) else "") }
    var error by remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxWidth().border(1.dp, Accent, RoundedCornerShape(12.dp)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(if (saved) "Edit hotkey" else "New hotkey", fontWeight = FontWeight.Bold, color = Ink)
        OutlinedTextField(label, { label = it }, Modifier.fillMaxWidth(), singleLine = true, label = ComposableSingletonsUi.labelFieldLabel)
        // Editing the key text clears any earlier error at once.
        OutlinedTextField(keys, { keys = it; error = null }, Modifier.fillMaxWidth(), singleLine = true,
            label = ComposableSingletonsUi.keyFieldLabel, placeholder = { Text("Ctrl+Shift+K") })
        error?.let { Text(it, color = Danger) }
        ComposableSingletonsUi.hotkeyNote()
        Row {
            // HotkeyBook.chord parses the typed text; on null the error shows and the editor stays
            // open with nothing saved.
            TextButton(onClick = {
                val chord = HotkeyBook.chord(keys)
                if (chord == null) error = "That is not a key the pad knows."
                else {
                    val (mods, key) = chord
                    // copy keeps the draft's id, so an existing hotkey keeps its id. A label that
                    // is blank after trimming falls back to the chord's own label, so "  " with
                    // Ctrl+Shift+K is saved under the label Evdev.chordLabel gives for that chord.
                    model.saveHotkey(hotkey.copy(label = label.trim().ifEmpty { Evdev.chordLabel(mods, key) }, mods = mods, key = key))
                    dismiss()
                }
            }, content = ComposableSingletonsUi.saveCaption)
            // Remove appears only for a hotkey the model already holds; a new draft has nothing to
            // remove.
            if (saved) TextButton(onClick = { model.removeHotkey(hotkey.id); dismiss() }, content = ComposableSingletonsUi.removeHotkeyCaption)
            TextButton(onClick = dismiss, content = ComposableSingletonsUi.cancelHotkeyCaption)
        }
    }
}
