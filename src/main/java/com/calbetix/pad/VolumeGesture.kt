/*
 * Mutable holder for a down flag plus floats at and pending, starting false and zero.
 */
package com.calbetix.pad

class VolumeGesture {
    var down: Boolean = false
    var at: Float = 0f
    var pending: Float = 0f
}
