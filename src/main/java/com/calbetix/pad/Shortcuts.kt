package com.calbetix.pad

/** Built-in shortcuts; mods and key are Linux evdev key codes (mods: 29 Ctrl, 42 Shift, 56 Alt, 125 Meta). */
val BuiltInShortcuts: List<Shortcut> = listOf(
    Shortcut("blackout",  "Blackout",     "Blackout",   null,         ShortcutIcon.Screen,     listOf(29), 16),
    Shortcut("fullscreen", "Fullscreen",  "F",          null,         ShortcutIcon.Fullscreen, emptyList(), 33), // bare F, no modifiers
    Shortcut("back",       "Back",        "Back",       null,         ShortcutIcon.Back,       listOf(56), 105),
    Shortcut("forward",    "Forward",     "Forward",    null,         ShortcutIcon.Forward,    listOf(56), 106),
    Shortcut("refresh",    "Refresh",     "Refresh",    null,         ShortcutIcon.Refresh,    listOf(29), 19),
    Shortcut("close-tab",  "Close tab",   "Close tab",  null,         ShortcutIcon.Tab,        listOf(29), 17),
    Shortcut("reopen",     "Reopen",      "Reopen",     null,         ShortcutIcon.Return,     listOf(29, 42), 20),
    Shortcut("quit",       "Quit",        "Quit",       "Q",          null,                    listOf(56), 16),
    Shortcut("desktop",   "Desktop",      "Desktop",    null,         ShortcutIcon.Monitor,    listOf(125), 32),
    Shortcut("select-all", "Select all",  "Ctrl+A",     "A",          null,                    listOf(29), 30),
    Shortcut("delete",     "Delete",      "Delete",     "Del",        null,                    emptyList(), 111),
    Shortcut("esc",        "Escape",      "Esc",        null,         null,                    emptyList(), 1),
    Shortcut("enter",      "Enter",       "Enter",      null,         ShortcutIcon.Enter,      emptyList(), 28),
    Shortcut("skip-back",  "Skip back",   "Left",       null,         ShortcutIcon.SkipBack,   emptyList(), 105),
    Shortcut("skip-forward", "Skip forward", "Right",   null,         ShortcutIcon.SkipForward, emptyList(), 106),
    Shortcut("slower",     "Slower",      "Slower",     null,         ShortcutIcon.Slower,     listOf(42), 51),
    Shortcut("faster",     "Faster",      "Faster",     null,         ShortcutIcon.Faster,     listOf(42), 52),
    Shortcut("space",      "Space",       "Space",      null,         null,                    emptyList(), 57),
    Shortcut("play-pause", "Play/Pause",  "Play/Pause", null,         ShortcutIcon.PlayPause,  emptyList(), 164),
    Shortcut("next",       "Next",        "Next",       null,         ShortcutIcon.Next,       emptyList(), 163),
    Shortcut("prev",       "Previous",    "Previous",   null,         ShortcutIcon.Prev,       emptyList(), 165),
)
