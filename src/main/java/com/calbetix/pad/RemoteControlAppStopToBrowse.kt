package com.calbetix.pad

// Stops the active session and returns to browsing.
class RemoteControlAppStopToBrowse(private val model: PadModel) : () -> Unit { override fun invoke() = model.stopToBrowse() }
