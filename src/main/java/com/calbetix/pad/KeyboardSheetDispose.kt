package com.calbetix.pad

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.platform.SoftwareKeyboardController

// Closes the message typer, cancels any open message dictation and hides the soft keyboard when
// the keyboard sheet leaves the composition.
class KeyboardSheetDispose(private val model: PadModel, private val keyboardController: SoftwareKeyboardController?) : DisposableEffectResult {
    override fun dispose() {
        model.setTyper("message", false)
        model.cancelDictation(DictateTarget.Message)
        // Null when no keyboard controller exists; then nothing is hidden.
        keyboardController?.hide()
    }
}
