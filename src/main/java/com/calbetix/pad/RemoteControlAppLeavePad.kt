package com.calbetix.pad

// Stops the active session and returns to browsing from the pad's Computers button.
class RemoteControlAppLeavePad(private val model: PadModel) : () -> Unit { override fun invoke() = model.stopToBrowse() }
