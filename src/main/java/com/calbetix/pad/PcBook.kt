package com.calbetix.pad

object PcBook {
  /** Pinned tiles that always stay at the end of the grid in this order. */
  val tail = listOf("quit", "terminal", "grok")
  private val tailIds = tail.toSet()

  fun defaults(words: Boolean): List<ButtonFace> =
    pin(PcButtons.map { ButtonFace(it.id, true, words, "surface") })

  fun merge(saved: List<ButtonFace>, words: Boolean = true): List<ButtonFace> {
    val valid = PcButtons.map { it.id }.toSet()
    val cleaned = mutableListOf<ButtonFace>()
    val seen = mutableSetOf<String>()
    for (face in saved) {
      // Every "line" face is kept, repeats included, even though no PcButtons id is "line".
      if (face.id == ButtonBook.LINE) { cleaned += face; continue }
      // Unknown ids and later duplicates are dropped; the first saved copy keeps its place.
      if (face.id in valid && seen.add(face.id)) cleaned += face
    }
    val have = cleaned.map { it.id }.toSet()
    val added = PcButtons.filter { it.id !in have }.map {
      ButtonFace(it.id, true, words, "surface")
    }
    return pin(cleaned + added)
  }

  /** Keep [tail] at the end in canonical order. */
  fun pin(items: List<ButtonFace>): List<ButtonFace> {
    val byId = items.associateBy { it.id }
    val middle = items.filter { it.id !in tailIds }
    // Missing tail ids are skipped. A duplicated tail id keeps only its last copy.
    return middle + tail.mapNotNull { byId[it] }
  }

  /** Drag [from]→[to] among the movable prefix only. */
  fun move(items: List<ButtonFace>, from: Int, to: Int): List<ButtonFace> {
    val pinned = pin(items)
    val tailStart = pinned.indexOfFirst { it.id in tailIds }.let { if (it < 0) pinned.size else it }
    if (from < 0 || from >= tailStart) return pinned
    // Targets past the movable prefix clamp to its last slot, e.g. tailStart 10 and to 12 gives 9.
    val dst = to.coerceIn(0, tailStart - 1)
    if (dst == from) return pinned
    return ButtonBook.move(pinned, from, dst)
  }
}
