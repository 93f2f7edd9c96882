package com.calbetix.pad

import kotlin.math.hypot

/**
 * The touchpad's finger-state machine, isolated from the screen so its gestures can be replayed and unit-tested. The view feeds raw multi-touch events in and gets semantic mouse [Action]s out; it performs no view work.
 *
 * Every timing is a pure function of the `now` timestamp passed in, so a recorded event sequence is fully reproducible. Times are milliseconds throughout.
 *
 * Gestures implemented:
 * - **Move**: one finger moves the cursor by its delta once it has travelled past [slop]; lifting without travel within [tapMs] is a left-click.
 * - **Long-press drag**: one finger held still for [longMs] presses and holds the left button; further movement moves the cursor; lifting releases.
 * - **Two-finger tap**: down and up within [tapMs] with no panning → right-click.
 * - **Scroll**: two fingers panned by more than [slop] emit wheel ticks from the finger centroid.
 * - **Three-finger tap**: → middle-click, same tap window as two-finger.
 */
class GestureMachine(
    /** Movement threshold (px) separating a tap from a move / scroll. */
    private val slop: Float,
    private val tapMs: Long = 220,
    private val longMs: Long = 380,
    /** Pixels of two-finger pan per notched wheel tick. */
    private val scrollPxPerNotch: Float = 48f,
) {
    /** A semantic mouse action for the view layer to translate into injector commands. */
    sealed class Action {
        /** Relative cursor motion (pixels). */
        data class Move(val dx: Float, val dy: Float) : Action()

        /** Mouse button ([button]: 0 left, 1 right, 2 middle); emitted as a press then release for a click, or a lone press/release to start/end a drag. */
        data class Button(val button: Int, val down: Boolean) : Action()

        /** Wheel scroll in ticks. */
        data class Scroll(val vertical: Int, val horizontal: Int) : Action()
    }

    private enum class Mode { Idle, One, Drag, Two, Scroll, Three }

    private data class Pt(val x: Float, val y: Float)

    /**
     * Insertion order makes `first()` in [reseed] the earliest-down finger still present. A
     * repeated id replaces its point without changing the count.
     */
    private val down = LinkedHashMap<Long, Pt>()
    private var mode = Mode.Idle

    // Single-finger anchor / last position (cursor mode).
    private var lastX = 0f; private var lastY = 0f
    private var anchorX = 0f; private var anchorY = 0f

    // Two / three-finger centroid tracking.
    private var lastCx = 0f; private var lastCy = 0f
    private var scrollX = 0f; private var scrollY = 0f // pan accumulated toward the next wheel tick
    private var gestureTravel = 0f                     // accumulated centroid movement before the pan becomes a scroll

    // Gesture-start time + whether it already moved/scrolled (disqualifying a tap).
    private var start = 0L
    private var travel = false

    /** A pointer went down. Advances the state machine and returns any actions this event provokes. */
    fun onDown(id: Long, x: Float, y: Float, now: Long): List<Action> {
        down[id] = Pt(x, y)
        val out = ArrayList<Action>()
        // The else branch covers three or more fingers, so each extra finger re-latches the anchor
        // and restarts the tap window.
        when (down.size) {
            1 -> beginOne(x, y, now, travelled = false)
            2 -> {
                // A second finger ends a running one-finger drag by releasing the held button first.
                if (mode == Mode.Drag) out += Action.Button(0, false)
                beginTwo(now)
            }
            else -> {
                // Three-finger: latch the centroid for a stable tap.
                mode = Mode.Three
                travel = false
                start = now
                val c = centroid()
                anchorX = c.x; anchorY = c.y
            }
        }
        return out
    }

    /** Begin tracking the one-finger cursor from ([x], [y]). */
    private fun beginOne(x: Float, y: Float, now: Long, travelled: Boolean) {
        mode = Mode.One
        anchorX = x; anchorY = y; lastX = x; lastY = y
        travel = travelled
        start = now
    }

    /** Enter two-finger mode: hold the cursor in place until the gesture resolves into a tap or a scroll. */
    private fun beginTwo(now: Long) {
        mode = Mode.Two
        travel = false
        start = now
        scrollX = 0f; scrollY = 0f; gestureTravel = 0f
        // The centroid includes the new finger, so the first scroll delta is measured from the
        // two-finger position, not from the single finger.
        val c = centroid(); lastCx = c.x; lastCy = c.y
    }

    /**
     * Re-seed tracking after a finger lifts from a multi-finger gesture, picking the mode from the remaining pointer count.
     * `scrolled` marks the remaining gesture as already travelled so it cannot produce a tap.
     */
    private fun reseed(now: Long, scrolled: Boolean) {
        when (down.size) {
            0 -> mode = Mode.Idle
            // Passing `scrolled` as `travelled` also makes [nextAlarm] return null, so a finger
            // left over from a multi-finger gesture can neither tap nor long-press into a drag.
            1 -> { val p = down.values.first(); beginOne(p.x, p.y, now, scrolled) }
            else -> {
                mode = if (scrolled) Mode.Scroll else Mode.Two
                travel = scrolled
                start = now
                scrollX = 0f; scrollY = 0f; gestureTravel = 0f
                val c = centroid(); lastCx = c.x; lastCy = c.y
            }
        }
    }

    /** A pointer moved; return the cursor / wheel delta for the current mode. */
    fun onMove(id: Long, x: Float, y: Float, now: Long): List<Action> {
        // Moves for ids never reported down are ignored.
        if (id !in down) return emptyList()
        down[id] = Pt(x, y)
        return when (mode) {
            Mode.One, Mode.Drag -> {
                val dx = x - lastX; val dy = y - lastY
                lastX = x; lastY = y
                // Travel latches; only a fresh gesture start resets it.
                if (!travel && hypot((x - anchorX).toDouble(), (y - anchorY).toDouble()).toFloat() > slop) travel = true
                // A held drag moves the cursor regardless of travel; otherwise nothing moves until the finger passes the slop.
                when {
                    mode != Mode.Drag && !travel -> emptyList()
                    // Zero deltas are dropped so the view receives no empty moves.
                    dx == 0f && dy == 0f -> emptyList()
                    else -> listOf(Action.Move(dx, dy))
                }
            }
            Mode.Two, Mode.Scroll -> scrollByCentroid()
            Mode.Three -> {
                val c = centroid()
                if (hypot((c.x - anchorX).toDouble(), (c.y - anchorY).toDouble()).toFloat() > slop) travel = true
                // Three-finger motion only revokes the tap; it never scrolls.
                emptyList()
            }
            Mode.Idle -> emptyList()
        }
    }

    /** A pointer lifted; resolve a tap / drag release, or re-seed for the remaining fingers. */
    fun onUp(id: Long, now: Long): List<Action> {
        // An unknown id is ignored only when no fingers remain down; with fingers still down, the
        // current mode still resolves as if a finger lifted.
        if (down.remove(id) == null && down.isEmpty()) return emptyList()
        val out = ArrayList<Action>()
        when (mode) {
            Mode.One -> {
                if (down.isEmpty()) {
                    // Quick, still tap = left click.
                    if (!travel && now - start <= tapMs) out += click(0)
                    mode = Mode.Idle
                }
            }
            Mode.Drag -> {
                if (down.isEmpty()) {
                    out += Action.Button(0, false)
                    mode = Mode.Idle
                }
            }
            Mode.Two -> {
                // A stationary 2-finger tap right-clicks.
                if (!travel && now - start <= tapMs) out += click(1)
                // Seeding as scrolled means any remaining finger cannot produce a second click
                // after a two-finger gesture.
                reseed(now, scrolled = true)
            }
            Mode.Scroll -> {
                reseed(now, scrolled = true)
            }
            Mode.Three -> {
                // Lifting from four fingers to three stays in Three mode. The tap resolves only
                // when fewer than three remain.
                if (down.size < 3) {
                    if (!travel && now - start <= tapMs) out += click(2)
                    reseed(now, scrolled = true)
                }
            }
            Mode.Idle -> Unit
        }
        return out
    }

    /**
     * The timer elapsed at [now]; a still single finger held for [longMs] becomes a drag.
     * Safe to call when nothing is pending.
     */
    fun alarm(now: Long): List<Action> =
        when {
            // One-finger long-press: a moveless hold past longMs starts a drag (left button held until the finger lifts).
            mode == Mode.One && !travel && now - start >= longMs -> {
                // Travel stays false here; in Drag mode movement no longer depends on it.
                mode = Mode.Drag
                listOf(Action.Button(0, true))
            }
            else -> emptyList()
        }

    /** When the pending long-press resolves, so the view can schedule one timer instead of polling. */
    fun nextAlarm(): Long? =
        when {
            // This uses the same condition as [alarm]. Once the finger travels, no timer is due.
            mode == Mode.One && !travel -> start + longMs // a still hold past longMs starts a drag
            else -> null
        }

    /** Accumulate the two-finger centroid pan and emit wheel ticks. */
    private fun scrollByCentroid(): List<Action> {
        val c = centroid()
        val dx = c.x - lastCx; val dy = c.y - lastCy
        lastCx = c.x; lastCy = c.y
        // Until the summed centroid movement exceeds the slop, the gesture may still be a tap; past it, it becomes a scroll.
        if (mode != Mode.Scroll) {
            gestureTravel += hypot(dx.toDouble(), dy.toDouble()).toFloat()
            // This sums path length rather than net displacement, so small back-and-forth jitter
            // can still add up to a scroll.
            if (gestureTravel <= slop) return emptyList()
            travel = true
            mode = Mode.Scroll
        }
        scrollX += dx; scrollY += dy
        val vTicks = (scrollY / scrollPxPerNotch).toInt()
        val hTicks = (scrollX / scrollPxPerNotch).toInt()
        if (vTicks == 0 && hTicks == 0) return emptyList()
        // Keep only the sub-notch remainder. With a 48 px notch, scrollY 110 gives 2 ticks and
        // leaves 14; -60 gives -1 tick and leaves -12, because toInt truncates toward zero.
        scrollX -= hTicks * scrollPxPerNotch; scrollY -= vTicks * scrollPxPerNotch
        return listOf(Action.Scroll(-vTicks, hTicks)) // vertical is inverted relative to the finger movement
    }

    private fun centroid(): Pt {
        var sx = 0f; var sy = 0f
        for (p in down.values) { sx += p.x; sy += p.y }
        // With no fingers down, this avoids dividing by zero and yields (0, 0).
        val n = down.size.coerceAtLeast(1)
        return Pt(sx / n, sy / n)
    }

    private fun click(button: Int): List<Action> = listOf(Action.Button(button, true), Action.Button(button, false))
}
