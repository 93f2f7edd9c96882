package com.calbetix.pad

/** Built-in shortcuts; mods and key are Linux evdev key codes. */
val BuiltInShortcuts: List<Shortcut> = listOf(
    Shortcut("blackout",  "Blackout",     "Blackout",   null,         ShortcutIcon.Screen,     listOf(Evdev.LEFTCTRL), Evdev.Q),
    Shortcut("fullscreen", "Fullscreen",  "F",          null,         ShortcutIcon.Fullscreen, emptyList(), Evdev.F), // bare F, no modifiers
    Shortcut("back",       "Back",        "Back",       null,         ShortcutIcon.Back,       listOf(Evdev.LEFTALT), Evdev.LEFT),
    Shortcut("forward",    "Forward",     "Forward",    null,         ShortcutIcon.Forward,    listOf(Evdev.LEFTALT), Evdev.RIGHT),
    Shortcut("refresh",    "Refresh",     "Refresh",    null,         ShortcutIcon.Refresh,    listOf(Evdev.LEFTCTRL), Evdev.R),
    Shortcut("close-tab",  "Close tab",   "Close tab",  null,         ShortcutIcon.Tab,        listOf(Evdev.LEFTCTRL), Evdev.W),
    Shortcut("reopen",     "Reopen",      "Reopen",     null,         ShortcutIcon.Return,     listOf(Evdev.LEFTCTRL, Evdev.LEFTSHIFT), Evdev.T),
    Shortcut("quit",       "Quit",        "Quit",       "Q",          null,                    listOf(Evdev.LEFTALT), Evdev.Q),
    Shortcut("desktop",   "Desktop",      "Desktop",    null,         ShortcutIcon.Monitor,    listOf(Evdev.LEFTMETA), Evdev.D),
    Shortcut("select-all", "Select all",  "Ctrl+A",     "A",          null,                    listOf(Evdev.LEFTCTRL), Evdev.A),
    Shortcut("delete",     "Delete",      "Delete",     "Del",        null,                    emptyList(), Evdev.DELETE),
    Shortcut("esc",        "Escape",      "Esc",        null,         null,                    emptyList(), Evdev.ESC),
    Shortcut("enter",      "Enter",       "Enter",      null,         ShortcutIcon.Enter,      emptyList(), Evdev.ENTER),
    Shortcut("skip-back",  "Skip back",   "Left",       null,         ShortcutIcon.SkipBack,   emptyList(), Evdev.LEFT),
    Shortcut("skip-forward", "Skip forward", "Right",   null,         ShortcutIcon.SkipForward, emptyList(), Evdev.RIGHT),
    Shortcut("slower",     "Slower",      "Slower",     null,         ShortcutIcon.Slower,     listOf(Evdev.LEFTSHIFT), Evdev.COMMA),
    Shortcut("faster",     "Faster",      "Faster",     null,         ShortcutIcon.Faster,     listOf(Evdev.LEFTSHIFT), Evdev.PERIOD),
    Shortcut("space",      "Space",       "Space",      null,         null,                    emptyList(), Evdev.SPACE),
    Shortcut("play-pause", "Play/Pause",  "Play/Pause", null,         ShortcutIcon.PlayPause,  emptyList(), Evdev.PLAYPAUSE),
    Shortcut("next",       "Next",        "Next",       null,         ShortcutIcon.Next,       emptyList(), Evdev.NEXT),
    Shortcut("prev",       "Previous",    "Previous",   null,         ShortcutIcon.Prev,       emptyList(), Evdev.PREV),
)
