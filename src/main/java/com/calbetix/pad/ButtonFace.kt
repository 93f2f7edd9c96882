package com.calbetix.pad

/** One face on the grid: shown or hidden, spelled out or drawn, its colour
 *  token, and whether it is large. */
data class ButtonFace(val id: String, val shown: Boolean, val word: Boolean, val color: String, val big: Boolean = false)
