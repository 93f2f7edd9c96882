package com.calbetix.pad

/** What a PC tile does. */
sealed class PcAction {
  data class Keys(val mods: List<Int>, val key: Int) : PcAction()
  /**
   * confirm defaults to false; in PcButtons only restart and shutdown set it.
   */
  data class Power(val action: Int, val confirm: Boolean = false) : PcAction()
  data object TypeGrok : PcAction()
}
