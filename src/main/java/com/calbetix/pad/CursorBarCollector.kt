package com.calbetix.pad

import androidx.compose.runtime.State
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.coroutines.flow.FlowCollector

// Collects speech results for the cursor dictation target, joining the transcribed text onto the
// current text and applying it with the cursor at the end. Ignores results addressed to any other
// target so the cursor bar only ever handles its own dictations.
class CursorBarCollector(
    private val currentText: State<String>,
    private val applyDelegate: State<(TextFieldValue, Boolean) -> Unit>,
) : FlowCollector<Pair<DictateTarget, String>> {
    override suspend fun emit(value: Pair<DictateTarget, String>) {
        val (target, text) = value
        if (target != DictateTarget.Cursor) return
        // Reads the text when the result arrives, so it joins onto edits made during
        // transcription.
        val joined = GroqWhisper.join(currentText.value, text)
        // Cursor at the end so further typing or dictation continues after the joined text.
        applyDelegate.value(TextFieldValue(joined, TextRange(joined.length)), true)
    }
}
