package com.calbetix.pad

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color

// Default chip body color.
val LocalChip = compositionLocalOf<Color> { Surface }
