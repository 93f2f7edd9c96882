/*
 * Handles one press-and-drag on a volume track, reporting each horizontal finger position to
 * change as a 0..100 percentage and calling finish once the drag ends.
 */
package com.calbetix.pad

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

suspend fun AwaitPointerEventScope.volumeTrackGesture(finish: State<() -> Unit>, change: State<(Float) -> Unit>) {
    val first = awaitFirstDown()
    // The first press sets the volume at once, before any movement.
    setVolume(change, first.position.x)
    try {
        drag(first.id) {
            setVolume(change, it.position.x)
            it.consume()
        }
    } finally {
        // Placing this in finally makes finish run even when the drag is cancelled or throws.
        finish.value()
    }
}

// Maps the horizontal finger position to a 0..100 percentage of the track width.
private fun AwaitPointerEventScope.setVolume(change: State<(Float) -> Unit>, x: Float) {
    // coerceAtLeast(1) avoids dividing by zero on a zero-width track; for example, x 150 on width
    // 300 gives 50.
    val width = size.width.coerceAtLeast(1).toFloat()
    change.value((x / width * 100f).coerceIn(0f, 100f))
}
