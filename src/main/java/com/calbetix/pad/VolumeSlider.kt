/*
 * Picks the slider thumb value: a live drag wins; otherwise null while the level is unknown, else
 * the held value or the percent.
 */
package com.calbetix.pad

object VolumeSlider {
    fun thumb(known: Boolean, percent: Int, dragging: Boolean, finger: Float, held: Float? = null): Float? =
        when {
            dragging -> finger
            !known -> null
            held == null -> percent.toFloat()
            else -> held
        }

    /**
     * Returns the value one above the given sequence.
     */
    fun unknownSequence(sequence: Int): Int {
        return sequence + 1
    }
}
