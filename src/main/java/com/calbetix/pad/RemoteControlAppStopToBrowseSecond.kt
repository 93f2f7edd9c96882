package com.calbetix.pad

// Mirrors RemoteControlAppStopToBrowse; passed to a second call site in the composable.
class RemoteControlAppStopToBrowseSecond(private val model: PadModel) : () -> Unit { override fun invoke() = model.stopToBrowse() }
