package com.calbetix.pad

/** The glyph a shortcut is shown with. */
enum class ShortcutIcon { Screen, Fullscreen, Back, Forward, Refresh, Tab, Return, Monitor, Enter,
    /**
     * Shortcuts like quit and esc have no glyph and leave icon null.
     */
    SkipBack, SkipForward, Slower, Faster, PlayPause, Next, Prev }
