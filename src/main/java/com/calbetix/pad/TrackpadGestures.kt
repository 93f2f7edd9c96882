package com.calbetix.pad

import android.os.SystemClock
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChanged
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Thin driver around [GestureMachine]: feeds pointer events in, forwards the
 * resulting actions to [PadModel] and schedules the machine's alarms.
 */
internal suspend fun PointerInputScope.trackpadGestures(
    tapSlop: Float,
    notchPx: Float,
    model: PadModel,
    sensitivity: Float,
) = coroutineScope {
    val machine = GestureMachine(slop = tapSlop, scrollPxPerNotch = notchPx)
    var carryX = 0f
    var carryY = 0f
    // Conflated: repeated pokes collapse into one, and trySend never suspends the pointer loop.
    val pokes = Channel<Unit>(Channel.CONFLATED)

    fun dispatch(actions: List<GestureMachine.Action>) {
        for (a in actions) when (a) {
            // Motion is only accumulated here; the flush loop sends whole pixels.
            is GestureMachine.Action.Move -> {
                // Scaled by sensitivity before accumulating, so fractions below one pixel carry
                // over to a later flush.
                carryX += a.dx * sensitivity; carryY += a.dy * sensitivity
            }
            is GestureMachine.Action.Button -> model.button(a.button, a.down)
            is GestureMachine.Action.Scroll -> model.scroll(a.vertical, a.horizontal)
        }
        pokes.trySend(Unit) // re-arm the alarm loop
    }

    // Every 8 ms, send the whole-pixel part of the accumulated motion and keep the remainder.
    val flushJob = launch {
        while (isActive) {
            delay(8)
            // toInt truncates toward zero, so the kept remainder keeps its sign: 2.7 sends 2 and
            // keeps 0.7, -1.4 sends -1 and keeps -0.4.
            val fx = carryX.toInt(); val fy = carryY.toInt()
            if (fx != 0 || fy != 0) {
                carryX -= fx; carryY -= fy
                model.move(fx, fy)
            }
        }
    }

    val alarmJob = launch {
        while (isActive) {
            val at = machine.nextAlarm()
            // Nothing scheduled: sleep until the next dispatch or pointer event pokes.
            if (at == null) { pokes.receive(); continue }
            val wait = at - SystemClock.uptimeMillis()
            // A non-positive wait means the alarm is already due, so it fires without waiting.
            val woken = if (wait > 0) withTimeoutOrNull(wait) { pokes.receive() } != null else false
            if (woken) continue // poked before the alarm was due; replan
            dispatch(machine.alarm(SystemClock.uptimeMillis()))
        }
    }

    try {
        awaitPointerEventScope {
            while (true) {
                val ev = awaitPointerEvent()
                val now = SystemClock.uptimeMillis()
                for (c in ev.changes) {
                    val actions = when {
                        !c.previousPressed && c.pressed ->
                            machine.onDown(c.id.value, c.position.x, c.position.y, now)
                        c.previousPressed && !c.pressed ->
                            machine.onUp(c.id.value, now)
                        c.pressed && c.positionChanged() ->
                            machine.onMove(c.id.value, c.position.x, c.position.y, now)
                        else -> emptyList()
                    }
                    // Poke even when no action came out, since the event may still have changed
                    // the next alarm.
                    if (actions.isNotEmpty()) dispatch(actions) else pokes.trySend(Unit)
                    c.consume()
                }
            }
        }
    } finally {
        flushJob.cancel()
        alarmJob.cancel()
        // Make sure no button is left held once the gesture ends.
        model.button(0, false)
    }
}
