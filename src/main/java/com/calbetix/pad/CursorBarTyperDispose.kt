package com.calbetix.pad

import androidx.compose.runtime.DisposableEffectResult

// Closes the cursor typer when the cursor bar leaves the composition.
class CursorBarTyperDispose(private val model: PadModel) : DisposableEffectResult {
    /**
     * Keeps the cursor typer from staying open once the bar is gone.
     */
    override fun dispose() = model.setTyper("cursor", false)
}
