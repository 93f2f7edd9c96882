/*
 * Wraps a model's setWordButtons as a (Boolean) -> Unit callback bound to that instance.
 */
package com.calbetix.pad

internal fun wordButtonsSetter(model: PadModel): (Boolean) -> Unit = model::setWordButtons
