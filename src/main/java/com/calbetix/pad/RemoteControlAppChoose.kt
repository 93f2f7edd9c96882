package com.calbetix.pad

// Connects to a host picked from the discovered list.
class RemoteControlAppChoose(private val model: PadModel) : (Finder.Found) -> Unit { override fun invoke(p0: Finder.Found) = model.choose(p0) }
