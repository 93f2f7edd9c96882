package com.calbetix.pad

// Restarts host discovery.
class RemoteControlAppRescan(private val finder: Finder) : () -> Unit { override fun invoke() = finder.rescan() }
