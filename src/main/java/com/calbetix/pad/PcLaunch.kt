/*
 * Defines the fixed PC tiles the keyboard row is built from, in default order. PcBook.merge drops
 * saved ids not in this list and appends any missing ones. PcBook.pin then moves quit, terminal
 * and grok to the end, which is why they sit last here.
 */
package com.calbetix.pad

object PcLaunch {
  /** Terminal chord: Ctrl+Alt+T. */
  val terminalMods = listOf(Evdev.LEFTCTRL, Evdev.LEFTALT)
  const val terminalKey = Evdev.T
  const val typeGrok = "grok"
}

/**
 * Restart and shutdown set confirm, while lock and sleep do not. Ids must stay unique and must
 * match the names in PcBook.tail.
 */
val PcButtons: List<PcButton> = listOf(
  PcButton("lock", "Lock", "Lock", null, PcIcon.Lock, PcAction.Power(1)),
  PcButton("sleep", "Sleep", "Sleep", null, PcIcon.Sleep, PcAction.Power(2)),
  PcButton("restart", "Restart", "Restart", null, PcIcon.Restart, PcAction.Power(3, true)),
  PcButton("shutdown", "Shut down", "Shut down", null, PcIcon.Power, PcAction.Power(4, true)),
  PcButton("enter", "Enter", "Enter", null, null, PcAction.Keys(emptyList(), Evdev.ENTER)),
  PcButton("esc", "Escape", "Esc", null, null, PcAction.Keys(emptyList(), Evdev.ESC)),
  PcButton("left", "Left", "Left", "←", null, PcAction.Keys(emptyList(), Evdev.LEFT)),
  PcButton("right", "Right", "Right", "→", null, PcAction.Keys(emptyList(), Evdev.RIGHT)),
  PcButton("up", "Up", "Up", "↑", null, PcAction.Keys(emptyList(), Evdev.UP)),
  PcButton("down", "Down", "Down", "↓", null, PcAction.Keys(emptyList(), Evdev.DOWN)),
  PcButton("quit", "Quit", "Quit", "Q", null, PcAction.Keys(listOf(Evdev.LEFTALT), Evdev.Q)),
  PcButton(
    "terminal", "Terminal", "Terminal", null, null,
    PcAction.Keys(PcLaunch.terminalMods, PcLaunch.terminalKey),
  ),
  PcButton("grok", "grok ↵", "grok ↵", null, null, PcAction.TypeGrok),
)
