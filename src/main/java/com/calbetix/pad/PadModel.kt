package com.calbetix.pad

/** Line delete: home, shift+end, backspace. */
fun lineDeleteSteps(): List<Pair<List<Int>, Int>> =
  listOf(emptyList<Int>() to 102, listOf(42) to 107, emptyList<Int>() to 14)
