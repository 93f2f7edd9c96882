package com.calbetix.pad

import androidx.compose.runtime.DisposableEffectResult

// Cancels any in-flight cursor dictation when the cursor bar leaves the composition.
class CursorBarCancelDispose(private val model: PadModel) : DisposableEffectResult {
    /**
     * Passes only the cursor target, leaving message dictation to its own sheet.
     */
    override fun dispose() = model.cancelDictation(DictateTarget.Cursor)
}
