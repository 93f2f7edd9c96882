package com.calbetix.pad

// Forwards the pointer sensitivity value to the model.
class SettingsDialogSensitivity(private val model: PadModel) : (Float) -> Unit { override fun invoke(value: Float) = model.setSensitivity(value) }
