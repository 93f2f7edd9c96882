package com.calbetix.pad

// Forgets a remembered host by its address and port.
class RemoteControlAppForget(private val model: PadModel) : (String, Int) -> Unit { override fun invoke(address: String, port: Int) = model.forget(address, port) }
