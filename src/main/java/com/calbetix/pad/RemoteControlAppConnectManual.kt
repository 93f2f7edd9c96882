package com.calbetix.pad

// Connects directly to a user-entered address and port.
class RemoteControlAppConnectManual(private val model: PadModel) : (String, Int) -> Unit { override fun invoke(address: String, port: Int) = model.connectManual(address, port) }
