package com.calbetix.pad

// Submits the code the user typed to the model.
class RemoteControlAppSubmitCode(private val model: PadModel) : (String) -> Unit { override fun invoke(code: String) = model.submitCode(code) }
