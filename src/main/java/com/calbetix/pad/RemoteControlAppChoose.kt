package com.calbetix.pad

// Connects to a host picked from the discovered list.
class RemoteControlAppChoose(private val model: PadModel) : (SeenComputer) -> Unit { override fun invoke(p0: SeenComputer) = model.choose(p0) }
