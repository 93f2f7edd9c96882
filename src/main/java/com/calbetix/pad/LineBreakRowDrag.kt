package com.calbetix.pad

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// Drags a toggle along the line-break row to reposition it. Mirrors arrangeRowDrag. moveNow is
// read fresh from a state so the gesture always calls the current reorder function.
suspend fun AwaitPointerEventScope.lineBreakRowDrag(
    step: Float,
    indexNow: State<Int>,
    countNow: State<Int>,
    moveNow: State<(Int, Int) -> Unit>,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    down.consume()
    var accumulated = 0f
    drag(down.id) { change ->
        change.consume()
        accumulated += change.position.y - change.previousPosition.y
        val steps = (accumulated / step).toInt()
        if (steps == 0) return@drag
        val at = indexNow.value
        // Clamp so a long drag past either end stops at the first or last slot.
        val target = (at + steps).coerceIn(0, countNow.value - 1)
        if (target != at) {
            moveNow.value(at, target)
            // Subtract only the slots actually moved; when clamping shortens the move, the unused
            // travel stays accumulated.
            accumulated -= (target - at) * step
        }
    }
}
