/*
 * Turns accumulated movement into whole steps and returns the remainder to carry into the next
 * call.
 */
package com.calbetix.pad

object VolumeKeys {
    fun steps(pending: Float, delta: Float, perStep: Float = 5f): Pair<Int, Float> {
        if (perStep <= 0f) {
            return 0 to pending
        }
        val moved = pending + delta
        // toInt truncates toward zero, so pending 3 plus delta 9 gives 2 steps and remainder 2,
        // while -7 gives -1 step and remainder -2.
        val ticks = (moved / perStep).toInt()
        return ticks to (moved - ticks * perStep)
    }
}
