package com.calbetix.pad

public object VolumeSlider {
    public fun thumb(known: Boolean, percent: Int, dragging: Boolean, finger: Float, held: Float? = null): Float? =
        when {
            // An active drag overrides both the known and the held value.
            dragging -> finger
            !known -> null
            held == null -> percent.toFloat()
            else -> held
        }

    public fun unknownSequence(sequence: Int): Int {
        return sequence + 1
    }
}
