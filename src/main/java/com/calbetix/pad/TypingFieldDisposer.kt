/*
 * Calls setTyper("message", false) on the model when the Compose effect is disposed.
 */
package com.calbetix.pad

import androidx.compose.runtime.DisposableEffectResult

class TypingFieldDisposer(val model: PadModel) : DisposableEffectResult {
    override fun dispose() {
        model.setTyper("message", false)
    }
}
