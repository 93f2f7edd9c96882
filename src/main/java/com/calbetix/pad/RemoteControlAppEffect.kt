package com.calbetix.pad

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

// Closes the keyboard sheet whenever the phase leaves Pad.
suspend fun CoroutineScope.remoteControlAppEffect(phase: State<Session.Phase>, keyboard: MutableState<Boolean>) {
    // In Pad the flag is left as is; returning to Pad never reopens the sheet.
    if (phase.value !is Session.Phase.Pad) {
        keyboard.value = false
    }
}
