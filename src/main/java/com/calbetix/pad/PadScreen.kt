/*
 * Composes the remote pad: a header with the computer's name and link state, an optional notice, a
 * live-typing bar, a volume row and the trackpad, then either the keyboard sheet or the controls
 * of shortcut and power chips. State flows in from PadModel and Session StateFlows through
 * collectAsState. Every user action goes back out as a PadModel call: chords, text, backspaces,
 * volume, power and dictation. Settings take over the whole screen while open. Chip colours reach
 * nested labels through LocalChip and LocalGlyph.
 */
package com.calbetix.pad

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import kotlin.math.roundToInt

/**
 * The shared background of the trackpad, the volume track, an idle mic and unlit modifier keys.
 */
private val Pad = Color(0xFFE3E6EC)

/** The body and glyph colours of a chip's colour token. */
internal fun chipColors(token: String): Pair<Color, Color> = when (token) {
    "blue" -> Color(0xFF2F6FED) to Color.White
    "amber" -> Color(0xFFFFC247) to Ink
    "red" -> Color(0xFFD93A3A) to Color.White
    "green" -> Color(0xFF2E9D5B) to Color.White
    "teal" -> Color(0xFF1A9C9C) to Color.White
    "purple" -> Color(0xFF7A4FD6) to Color.White
    "night" -> Color(0xFF262A33) to Color.White
    else -> Surface to Ink
}

/**
 * `keyboard` is state the caller holds. The Keyboard button sets it and the sheet's close button
 * clears it.
 */
@Composable
internal fun PadScreen(model: PadModel, phase: Session.Phase.Pad, keyboard: MutableState<Boolean>) {
    val notice by model.session.notice.collectAsState()
    val controlsOpen by model.controlsOpen.collectAsState()
    var settings by remember { mutableStateOf(false) }
    // Returning early puts SettingsSheet in place of the whole column; its close callback clears
    // the flag.
    if (settings) return SettingsSheet(model, phase.name) { settings = false }
    Column(Modifier.fillMaxSize().padding(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(phase.name, color = Ink, fontWeight = FontWeight.Bold, fontSize = 18.sp)
                val link = when (phase.link) {
                    Session.Link.Connecting -> "Connecting"
                    Session.Link.Live -> "Live"
                    Session.Link.Reconnecting -> "Reconnecting"
                }
                // listOfNotNull drops a null detail, so the line reads either "Live" or "Live · "
                // followed by the detail.
                Text(listOfNotNull(link, phase.detail).joinToString(" · "), color = Muted, fontSize = 13.sp)
            }
            TextButton(onClick = RemoteControlAppLeavePad(model), content = ComposableSingletonsUi.computersCaption)
            TextButton(onClick = { settings = true }, content = ComposableSingletonsUi.settingsCaption)
        }
        // The notice stays on screen until the session's dismissNotice clears it.
        notice?.let {
            Row(Modifier.fillMaxWidth().background(Color(0xFFFDECEA)).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(it, color = Danger, modifier = Modifier.weight(1f))
                TextButton(onClick = { model.session.dismissNotice() }) { Text("Dismiss") }
            }
        }
        CursorBar(model)
        VolumeRow(model)
        Trackpad(model, Modifier.weight(1f))
        // The keyboard sheet takes the place of the controls, so the two never show at once.
        if (keyboard.value) KeyboardSheet(model, keyboard)
        else {
            if (controlsOpen) Controls(model)
            Row {
                if (controlsOpen) TextButton(onClick = { model.setControlsOpen(false) }, content = ComposableSingletonsUi.hideCaption)
                else TextButton(onClick = { model.setControlsOpen(true) }) { Text("Controls") }
                TextButton(onClick = { keyboard.value = true }) { Text("Keyboard") }
            }
        }
    }
}

/**
 * pointerInput is keyed on sensitivity and scrollSpeed, so the gesture handler restarts with the
 * new values when either changes.
 */
@Composable
private fun Trackpad(model: PadModel, modifier: Modifier) {
    val sensitivity by model.sensitivity.collectAsState()
    val scrollSpeed by model.scrollSpeed.collectAsState()
    val slop = LocalViewConfiguration.current.touchSlop
    // A faster scroll speed takes less travel per wheel notch.
    val notch = with(LocalDensity.current) { 48.dp.toPx() } / scrollSpeed
    // A notch is 48 dp of travel divided by scrollSpeed; at a speed of 2, it is 24 dp.
    Box(modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Pad).testTag("trackpad")
        .pointerInput(sensitivity, scrollSpeed) { trackpadGestures(slop, notch, model, sensitivity) })
}

/** The glyph of a shortcut: a placeholder, one solid shape each kind of action in the icon's own
 *  [color], outlined in the chip's glyph colour, with the face's [word] under it. */
@Composable
private fun Glyph(kind: Int, color: Color, name: String, word: String, big: Boolean) =
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // The tint comes from LocalGlyph, which Chip provides, so the outline and the word match
        // the chip's text colour.
        val tint = LocalGlyph.current
        Canvas(Modifier.size(if (big) 22.dp else 18.dp).semantics { contentDescription = name }) {
            val w = size.width; val h = size.height
            val shape = Path().apply {
                // Kind 0 is a rectangle, kind 1 a circle of radius 0.4 × width, kind 2 a triangle
                // pointing left, and any other kind a triangle pointing right.
                when (kind) {
                    0 -> addRect(Rect(Offset(w * 0.1f, h * 0.2f), Size(w * 0.8f, h * 0.6f)))
                    1 -> addOval(Rect(center, w * 0.4f))
                    2 -> { moveTo(w * 0.9f, h * 0.1f); lineTo(w * 0.1f, h * 0.5f); lineTo(w * 0.9f, h * 0.9f); close() }
                    else -> { moveTo(w * 0.1f, h * 0.1f); lineTo(w * 0.9f, h * 0.5f); lineTo(w * 0.1f, h * 0.9f); close() }
                }
            }
            // The fill is drawn first and the stroke second, so the outline sits on top; the
            // stroke is 7% of the width.
            drawPath(shape, color)
            drawPath(shape, tint, style = Stroke(w * 0.07f))
        }
        Text(word, color = tint, fontSize = if (big) 13.sp else 11.sp, lineHeight = 13.sp)
    }

/** Each icon's own colour: the shortcut icons' in their order, then the power icons'. */
private val GlyphColors = listOf(
    0xFF1E88E5, 0xFF43A047, 0xFFE53935, 0xFFFB8C00, 0xFF00ACC1, 0xFF8E24AA, 0xFF6D4C41, 0xFF3949AB,
    0xFF7CB342, 0xFFD81B60, 0xFFA1887F, 0xFF00897B, 0xFFF4511E, 0xFF5E35B1, 0xFFC0CA33, 0xFF546E7A,
    0xFFFFB300, 0xFF039BE5, 0xFF212121, 0xFFFFFFFF,
).map { Color(it) }

/**
 * Groups shortcut icons into the four shape kinds; any icon not listed gets the right-pointing
 * triangle.
 */
private fun glyphKind(icon: ShortcutIcon): Int = when (icon) {
    ShortcutIcon.Screen, ShortcutIcon.Fullscreen, ShortcutIcon.Monitor, ShortcutIcon.Tab -> 0
    ShortcutIcon.Refresh, ShortcutIcon.Return, ShortcutIcon.PlayPause -> 1
    ShortcutIcon.Back, ShortcutIcon.SkipBack, ShortcutIcon.Slower, ShortcutIcon.Prev -> 2
    else -> 3
}

/**
 * Gives each power icon its own shape kind.
 */
private fun glyphKind(icon: PcIcon): Int = when (icon) {
    PcIcon.Lock -> 0
    PcIcon.Sleep -> 1
    PcIcon.Restart -> 2
    PcIcon.Power -> 3
}

/** One face: its colour token through LocalChip and LocalGlyph, larger when big. */
@Composable
private fun Chip(face: ButtonFace, onClick: () -> Unit, content: @Composable () -> Unit) {
    val (body, glyph) = chipColors(face.color)
    // Both locals are scoped to this chip's content; the background reads LocalChip back inside
    // the same provider.
    CompositionLocalProvider(LocalChip provides body, LocalGlyph provides glyph) {
        Box(Modifier.testTag("face:${face.id}").height(if (face.big) 64.dp else 44.dp)
            .clip(RoundedCornerShape(10.dp)).background(LocalChip.current).clickable(onClick = onClick)
            .padding(horizontal = if (face.big) 20.dp else 12.dp), contentAlignment = Alignment.Center) {
            content()
        }
    }
}

@Composable
private fun ChipText(text: String, big: Boolean) =
    Text(text, color = LocalGlyph.current, fontSize = if (big) 18.sp else 14.sp)

/** A face's word, else its glyph (of kind and colour [glyph]) with the word, else its mark or word. */
@Composable
private fun ChipLabel(face: ButtonFace, word: String, mark: String?, glyph: Pair<Int, Color>?, name: String) = when {
    // A face set to show its word wins over its icon. An icon is drawn only when one is given;
    // otherwise the mark is shown, or the word when there is no mark.
    face.word -> ChipText(word, face.big)
    glyph != null -> Glyph(glyph.first, glyph.second, name, word, face.big)
    else -> ChipText(mark ?: word, face.big)
}

/** Splits faces into rows at each line face and drops the hidden ones. */
private fun rows(faces: List<ButtonFace>): List<List<ButtonFace>> {
    // The list starts with one empty row, so faces before the first line face have somewhere to
    // go.
    val out = mutableListOf(mutableListOf<ButtonFace>())
    // A line face always starts a new row, and only other faces are checked for `shown`. For
    // example, [A, LINE, hidden B, C] becomes [[A], [C]].
    for (f in faces) if (f.id == ButtonBook.LINE) out += mutableListOf<ButtonFace>() else if (f.shown) out.last() += f
    // Empty rows, left by consecutive line faces or a line face at either end, are dropped.
    return out.filter { it.isNotEmpty() }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Controls(model: PadModel) {
    val faces by model.buttons.collectAsState()
    val hotkeys by model.hotkeys.collectAsState()
    val pcFaces by model.pcButtons.collectAsState()
    var confirm by remember { mutableStateOf<Pair<PcButton, PcAction.Power>?>(null) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        for (row in rows(faces)) FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            for (face in row) {
                // Built-in shortcuts are checked first, so a hotkey with a built-in's id is never
                // drawn; a face matching neither is skipped.
                val shortcut = BuiltInShortcuts.firstOrNull { it.id == face.id }
                val hotkey = hotkeys.firstOrNull { it.id == face.id }
                when {
                    shortcut != null -> Chip(face, { model.chord(shortcut.mods, shortcut.key) }) {
                        // An icon's colour is the GlyphColors entry at its ordinal.
                        ChipLabel(face, shortcut.word, shortcut.mark, shortcut.icon?.let { glyphKind(it) to GlyphColors[it.ordinal] }, shortcut.name)
                    }
                    hotkey != null -> Chip(face, { model.chord(hotkey.mods, hotkey.key) }) { ChipText(hotkey.label, face.big) }
                }
            }
        }
        for (row in rows(pcFaces)) FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            for (face in row) {
                // A face with no matching PcButton is skipped.
                val pc = PcButtons.firstOrNull { it.id == face.id } ?: continue
                // A power action with `confirm` set opens the dialog instead of acting. Power icon
                // colours are indexed past the shortcut ones, at ShortcutIcon.entries.size plus
                // the icon's ordinal.
                Chip(face, {
                    when (val action = pc.action) {
                        is PcAction.Keys -> model.chord(action.mods, action.key)
                        is PcAction.TypeGrok -> model.typeGrok()
                        is PcAction.Power -> if (action.confirm) confirm = pc to action else model.power(action.action)
                    }
                }) { ChipLabel(face, pc.word, pc.mark, pc.icon?.let { glyphKind(it) to GlyphColors[ShortcutIcon.entries.size + it.ordinal] }, pc.name) }
            }
        }
    }
    // The dialog shows while `confirm` holds a pair. Every way out clears it, and only the confirm
    // button sends the power action.
    confirm?.let { (pc, action) ->
        AlertDialog(
            onDismissRequest = { confirm = null },
            title = { Text("${pc.name}?") },
            text = { Text("The computer will ${pc.name.lowercase()} now.") },
            confirmButton = { TextButton(onClick = { confirm = null; model.power(action.action) }) { Text(pc.word) } },
            dismissButton = { TextButton(onClick = { confirm = null }, content = ComposableSingletonsUi.cancelCaption) },
        )
    }
}

/** The volume: a slider while the computer reports its mixer, volume keys while it does not. */
@Composable
private fun VolumeRow(model: PadModel) {
    val volume by model.session.volume.collectAsState()
    // `dragging` is true while a finger moves the slider, `finger` is its last value, and `held`
    // keeps that value on screen after release.
    var dragging by remember { mutableStateOf(false) }
    var finger by remember { mutableFloatStateOf(0f) }
    var held by remember { mutableStateOf<Float?>(null) }
    // The computer's next report replaces the value the finger left.
    LaunchedEffect(volume.seq) { if (!dragging) held = null }
    // A new volume is sent only when the rounded percent changes. Going from 41.2 to 41.6 sends
    // 42; going on to 41.9 still rounds to 42 and sends nothing. rememberUpdatedState lets the
    // long-lived gesture handler call the latest lambda.
    val change = rememberUpdatedState { f: Float ->
        dragging = true
        if (f.roundToInt() != finger.roundToInt()) model.setVolume(f.roundToInt())
        finger = f
    }
    // On release, the finger's value stays as `held` until the next report's seq clears it.
    val finish = rememberUpdatedState { dragging = false; held = finger }
    // The state lives outside the gesture coroutine so it survives recomposition; it holds whether
    // a finger is down, its last x and the leftover fraction.
    val gesture = remember { VolumeGesture() }
    val known = volume.known
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        TextButton(onClick = { model.stepVolume(-1) }) { Text("−") }
        // A null thumb means there is no level to show, and the track reads "Volume keys".
        val thumb = VolumeSlider.thumb(known, volume.percent, dragging, finger, held)
        Box(Modifier.weight(1f).height(32.dp).clip(RoundedCornerShape(16.dp)).background(Pad).testTag("volume")
            .pointerInput(known) {
                if (known) awaitEachGesture { volumeTrackGesture(finish, change) }
                else awaitEachGesture {
                    val first = awaitFirstDown()
                    gesture.down = true; gesture.at = first.position.x; gesture.pending = 0f
                    // Each move becomes a percent of the track width: 10 px on a 400 px track is
                    // 2.5. coerceAtLeast(1) keeps a zero width from dividing by zero.
                    drag(first.id) { c ->
                        val delta = (c.position.x - gesture.at) / size.width.coerceAtLeast(1) * 100f
                        gesture.at = c.position.x
                        // Whole ticks go out as key presses. The fractional rest is carried in
                        // `pending` to the next move, so slow drags still add up.
                        val (ticks, rest) = VolumeKeys.steps(gesture.pending, delta)
                        gesture.pending = rest
                        if (ticks != 0) model.nudgeVolume(ticks)
                        c.consume()
                    }
                    // The flag drops only after drag returns, when the finger lifts.
                    gesture.down = false
                }
            }) {
            if (thumb != null) {
                // The fill covers thumb / 100 of the track, so 35 fills 35% of its width.
                Box(Modifier.fillMaxHeight().fillMaxWidth(thumb / 100f).background(Accent.copy(alpha = 0.35f)))
                Text("${thumb.roundToInt()}%", Modifier.align(Alignment.Center), color = Ink, fontSize = 13.sp)
            } else Text("Volume keys", Modifier.align(Alignment.Center), color = Muted, fontSize = 13.sp)
        }
        TextButton(onClick = { model.stepVolume(+1) }) { Text("+") }
        TextButton(onClick = { model.toggleMute() }) {
            // The muted label and colour apply only while the mixer is known.
            Text(if (known && volume.muted) "Unmute" else "Mute", color = if (known && volume.muted) Danger else Accent)
        }
    }
}

/** A mic for [target]: asks for the microphone first, then starts and stops the dictation. */
@Composable
private fun MicButton(model: PadModel, target: DictateTarget) {
    val context = LocalContext.current
    val listening by model.listening.collectAsState()
    val current by model.dictateTarget.collectAsState()
    // On a grant, dictation starts for this button's target; a denial does nothing.
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) model.startDictation(target)
    }
    // The button counts as active only while listening for its own target; dictation into the
    // other target leaves it showing "Mic".
    val mine = listening && current == target
    Box(Modifier.testTag("mic:${target.name}").size(40.dp).clip(CircleShape).background(if (mine) Danger else Pad)
        .clickable {
            // An active button stops dictation. Otherwise dictation starts at once when
            // RECORD_AUDIO is already granted, and the permission is requested only when it is
            // not.
            when {
                mine -> model.stopDictation()
                ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                    PackageManager.PERMISSION_GRANTED -> model.startDictation(target)
                else -> ask.launch(Manifest.permission.RECORD_AUDIO)
            }
        }, contentAlignment = Alignment.Center) {
        Text(if (mine) "Stop" else "Mic", fontSize = 11.sp, color = if (mine) Color.White else Ink)
    }
}

@Composable
private fun DictateNote(model: PadModel, target: DictateTarget) {
    val note by model.dictateNote.collectAsState()
    val current by model.dictateTarget.collectAsState()
    // The note shows only under the field that dictation is aimed at.
    if (current == target) note?.let { Text(it, color = Danger, fontSize = 13.sp) }
}

/** Live typing: every edit of the field is replayed on the computer as backspaces and text. */
@Composable
private fun CursorBar(model: PadModel) {
    // `value` mirrors what the field shows. `keys` carries credit for backspaces already sent by
    // key events.
    var value by remember { mutableStateOf(TextFieldValue("")) }
    val keys = remember { BackspaceKeys() }
    // With `type` true, the old and new text are diffed and replayed as backspaces, then the
    // inserted text. keys.take decides how many of the backspaces still go out after that credit.
    // With `type` false, only the field changes.
    val edit: (TextFieldValue, Boolean) -> Unit = { next, type ->
        if (type) {
            val diff = TextDiff.diff(value.text, next.text)
            repeat(keys.take(diff.backspaces)) { model.tapKey(Evdev.BACKSPACE) }
            model.text(diff.insert)
        }
        value = next
    }
    // The spoken collector is started once; these two hold the latest text and edit function for
    // it.
    val currentText = rememberUpdatedState(value.text)
    val apply = rememberUpdatedState(edit)
    // Dictated text reaches the field through CursorBarCollector, not through typing.
    LaunchedEffect(Unit) { model.spoken.collect(CursorBarCollector(currentText, apply)) }
    DisposableEffect(Unit) { CursorBarTyperDispose(model) }
    DisposableEffect(Unit) { CursorBarCancelDispose(model) }
    Column {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Focus is reported to the model under the name "cursor". Send taps Enter and clears
            // the field directly, not through `edit`, so clearing sends no backspaces.
            OutlinedTextField(value, { edit(it, true) },
                Modifier.weight(1f).testTag("cursor").onFocusChanged { model.setTyper("cursor", it.isFocused) }
                    .onPreviewKeyEvent {
                        // A key event's backspace reaches the computer at once; the edit it makes
                        // in the field is then credited against it.
                        if (it.key == Key.Backspace && it.type == KeyEventType.KeyDown) {
                            model.tapKey(Evdev.BACKSPACE)
                            // Credit is counted only when the field has text to delete; on an
                            // empty field no edit follows, so there is nothing to credit.
                            if (value.text.isNotEmpty()) keys.sent += 1
                        }
                        // Returning false lets the field handle the key too.
                        false
                    },
                singleLine = true, placeholder = { Text("Type on the computer") },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = { model.tapKey(Evdev.ENTER); value = TextFieldValue("") }))
            MicButton(model, DictateTarget.Cursor)
        }
        DictateNote(model, DictateTarget.Cursor)
    }
}

/** Writes a whole message here, then sends it to the computer at once. */
@Composable
private fun KeyboardSheet(model: PadModel, open: MutableState<Boolean>) {
    // The message stays on the pad and goes to the computer only when Send is pressed.
    var message by remember { mutableStateOf("") }
    val held by model.held.collectAsState()
    val controller = LocalSoftwareKeyboardController.current
    // Dictated text is appended with GroqWhisper.join, so a space is added only where needed.
    val applySpoken = rememberUpdatedState { spoken: String -> message = GroqWhisper.join(message, spoken) }
    LaunchedEffect(Unit) { model.spoken.collect(TypingFieldSpokenCollector(applySpoken)) }
    DisposableEffect(Unit) { KeyboardSheetDispose(model, controller) }
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Surface).padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Keyboard", Modifier.weight(1f), color = Ink, fontWeight = FontWeight.Bold)
            IconButton(onClick = { open.value = false }, content = ComposableSingletonsUi.closeGlyph)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // There are four sticky modifiers. Each box lights when its code is in `held`, and a
            // tap toggles it through the model.
            for ((name, code) in listOf("Ctrl" to Evdev.LEFTCTRL, "Shift" to Evdev.LEFTSHIFT, "Alt" to Evdev.LEFTALT, "Super" to Evdev.LEFTMETA)) {
                val on = code in held
                Box(Modifier.clip(RoundedCornerShape(8.dp)).background(if (on) Accent else Pad)
                    .clickable { model.toggleSticky(code) }.padding(horizontal = 10.dp, vertical = 8.dp)) {
                    Text(name, color = if (on) Color.White else Ink, fontSize = 13.sp)
                }
            }
            Box(Modifier.clip(RoundedCornerShape(8.dp)).background(Pad).clickable { model.deleteLine() }
                .padding(horizontal = 10.dp, vertical = 8.dp)) { Text("Delete line", color = Ink, fontSize = 13.sp) }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            DisposableEffect(Unit) { TypingFieldDisposer(model) }
            // Focus is reported to the model under the name "message".
            OutlinedTextField(message, { message = it },
                Modifier.weight(1f).testTag("message").onFocusChanged { model.setTyper("message", it.isFocused) },
                placeholder = { Text("Message") }, maxLines = 4)
            MicButton(model, DictateTarget.Message)
            // Sending clears the message in both cases.
            IconButton(onClick = {
                // Several lines go over as one paste; a single line is typed.
                if ('\n' in message) model.paste(message) else model.text(message)
                message = ""
            }, content = ComposableSingletonsUi.sendGlyph)
        }
        DictateNote(model, DictateTarget.Message)
    }
}
