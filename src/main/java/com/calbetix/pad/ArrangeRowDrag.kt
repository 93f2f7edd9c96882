package com.calbetix.pad

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// Drags a chip along the arrangeable row to change its position. Accumulates vertical travel
// and moves the chip by as many slots as whole steps have been crossed. The move lambda is
// re-read from a state so the gesture always uses the latest reorder function.
suspend fun AwaitPointerEventScope.arrangeRowDrag(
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
        // toInt truncates toward zero, so upward drags give negative steps symmetrically.
        val steps = (accumulated / step).toInt()
        if (steps == 0) return@drag
        val at = indexNow.value
        val target = (at + steps).coerceIn(0, countNow.value - 1)
        if (target != at) {
            moveNow.value(at, target)
            // Keep only the leftover travel: with step 40 and 95 px dragged, the chip moves 2
            // slots and 15 px carry toward the next step.
            accumulated -= (target - at) * step
        }
    }
}
