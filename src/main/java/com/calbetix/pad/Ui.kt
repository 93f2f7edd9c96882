/*
 * Holds the app's colours and the send glyph, and defines the root composable, which shows one of
 * three screens for the session phase. The phase comes from the session's state flow, and each
 * change of phase restarts a launched effect that gets the phase state and the shared keyboard
 * flag. The computers screen merges saved and found computers into one list, builds the callbacks
 * that choose or forget an entry, and offers a manual address form. The code screen collects six
 * digits and submits them as soon as the sixth is typed.
 */
package com.calbetix.pad

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The colours are ARGB values; Page stays private to this file and Muted is internal, while the
 * rest are public.
 */
val Ink = Color(0xFF1B1D22)
val Accent = Color(0xFF2F6FED)
val Danger = Color(0xFFC62828)
val Surface = Color(0xFFFFFFFF)
private val Page = Color(0xFFF4F5F7)
internal val Muted = Color(0xFF5F6470)

/** The send glyph: a plain solid arrow head pointing right. */
@Composable
fun SendIcon(color: Color) {
    // The triangle's corners are fractions of the canvas size, so it scales with the 24 dp box;
    // the "Send" description lets accessibility services and tests find it.
    Canvas(Modifier.size(24.dp).semantics { contentDescription = "Send" }) {
        drawPath(Path().apply {
            moveTo(size.width * 0.1f, size.height * 0.1f)
            lineTo(size.width * 0.95f, size.height * 0.5f)
            lineTo(size.width * 0.1f, size.height * 0.9f)
            close()
        }, color)
    }
}

/** The whole app: the computers list, the pairing code, or the pad, after the session's phase. */
@Composable
fun RemoteControlApp(model: PadModel) {
    // Kept as a State, not unwrapped with by, so that the same State object can be passed to the
    // effect.
    val phase = model.session.phase.collectAsState()
    // Created at the root so the keyboard flag lives across phase changes; the effect and the pad
    // screen share it.
    val keyboard = remember { mutableStateOf(false) }
    // Keyed on the phase value, so each change of phase cancels the running effect and starts it
    // again.
    LaunchedEffect(phase.value) { remoteControlAppEffect(phase, keyboard) }
    MaterialTheme(colorScheme = lightColorScheme(primary = Accent, background = Page, surface = Surface)) {
        Box(Modifier.fillMaxSize().background(Page).safeDrawingPadding()) {
            when (val p = phase.value) {
                is Session.Phase.Browse -> BrowseScreen(model, p.status)
                is Session.Phase.Code -> CodeScreen(model, p)
                is Session.Phase.Pad -> PadScreen(model, p, keyboard)
            }
        }
    }
}

@Composable
private fun BrowseScreen(model: PadModel, status: String?) {
    val saved by model.computers.collectAsState()
    val found by model.finder.found.collectAsState()
    val notice by model.session.notice.collectAsState()
    // Combines saved computers with those found on the network into one list of entries.
    val entries = ComputerBook.browseList(saved, found)
    // rememberSaveable keeps the manual form's state and typed text when the activity is
    // recreated.
    var manual by rememberSaveable { mutableStateOf(false) }
    var address by rememberSaveable { mutableStateOf("") }
    var port by rememberSaveable { mutableStateOf(Protocol.DEFAULT_PORT.toString()) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Computers", fontSize = 22.sp, fontWeight = FontWeight.Bold, color = Ink)
        status?.let { Text(it, color = Ink) }
        notice?.let { Text(it, color = Danger) }
        if (entries.isEmpty()) Text("Looking for computers on this network…", color = Muted)
        // Both callbacks are built on each composition and shared by every row.
        val choose = RemoteControlAppChoose(model)
        val forget = RemoteControlAppForget(model)
        for (e in entries) {
            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Surface)
                .clickable { choose(SeenComputer(e.name, e.host, e.port)) }.padding(12.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(e.name, color = Ink, fontWeight = FontWeight.Medium)
                    // Paired takes precedence over Saved, and Saved over New.
                    val tag = if (e.paired) "Paired" else if (e.saved) "Saved" else "New"
                    Text("${e.host}:${e.port} · $tag", color = Muted, fontSize = 13.sp)
                }
                // Copied to locals so the null check can smart-cast them; Forget shows only when
                // both are present.
                val host = e.removeHost
                val removePort = e.removePort
                if (host != null && removePort != null) {
                    TextButton(onClick = { forget(host, removePort) }) { Text("Forget", color = Danger) }
                }
            }
        }
        TextButton(onClick = RemoteControlAppRescan(model.finder)) { Text("Scan again") }
        // The form hides behind a button while entries exist; with an empty list it shows at once.
        if (!manual && entries.isNotEmpty()) {
            TextButton(onClick = { manual = true }, content = ComposableSingletonsUi.otherComputerCaption)
        } else {
            OutlinedTextField(address, { address = it }, Modifier.fillMaxWidth(), singleLine = true,
                label = ComposableSingletonsUi.addressLabel)
            // Keeps digits only and at most five of them, so typing "4763199" leaves "47631".
            OutlinedTextField(port, { port = it.filter(Char::isDigit).take(5) }, Modifier.fillMaxWidth(),
                singleLine = true, label = ComposableSingletonsUi.portLabel,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
            val connect = RemoteControlAppConnectManual(model)
            // An empty port is sent as 0; the connect handler decides what to do with it.
            Button(onClick = { connect(address, port.toIntOrNull() ?: 0) }, content = ComposableSingletonsUi.connectCaption)
        }
    }
}

@Composable
private fun CodeScreen(model: PadModel, phase: Session.Phase.Code) {
    // A fresh field for every attempt, so a wrong code is cleared.
    var code by remember(phase.attempt) { mutableStateOf("") }
    val submit = RemoteControlAppSubmitCode(model)
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Enter the code", fontSize = 22.sp, fontWeight = FontWeight.Bold, color = Ink)
        Text("Type the six-digit code the computer shows.", color = Ink)
        OutlinedTextField(code, { typed ->
            code = typed.filter(Char::isDigit).take(6)
            if (code.length == 6) submit(code)
        }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("Code") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword))
        phase.error?.let { Text(it, color = Danger) }
        // Cancel leaves pairing and goes back to the computers list.
        TextButton(onClick = RemoteControlAppStopToBrowse(model), content = ComposableSingletonsUi.cancelCaption)
    }
}
