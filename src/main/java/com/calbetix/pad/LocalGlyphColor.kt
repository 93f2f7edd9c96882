package com.calbetix.pad

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color

// Default glyph/icon tint.
val LocalGlyph = compositionLocalOf<Color> { Ink }
