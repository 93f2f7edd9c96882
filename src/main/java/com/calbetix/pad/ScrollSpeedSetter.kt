/*
 * Wraps a model's setScrollSpeed as a (Float) -> Unit callback bound to that instance.
 */
package com.calbetix.pad

internal fun scrollSpeedSetter(model: PadModel): (Float) -> Unit = model::setScrollSpeed
