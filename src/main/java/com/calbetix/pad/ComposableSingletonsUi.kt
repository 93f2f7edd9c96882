/*
 * Holds fixed composable content, mostly text captions, as values created once and reused rather
 * than rebuilt as new lambdas on each recomposition. None captures state, so callers pass them
 * straight into content slots. The two shapes differ only in receiver: plain () -> Unit values fit
 * slots taking free-standing content, while RowScope receivers fit slots laid out in a row, such
 * as a Material 3 button's content.
 */
package com.calbetix.pad

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

// Fixed composable content lambdas shared by the app's screens.
object ComposableSingletonsUi {
    /**
     * With no receiver, this suits a slot like a text field label rather than a button body.
     */
    val addressLabel: @Composable () -> Unit = @Composable {
        Text(text = "Computer address")
    }

    val portLabel: @Composable () -> Unit = @Composable {
        Text(text = "Port")
    }

    val connectCaption: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Connect")
    }

    val otherComputerCaption: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Use another computer")
    }

    /**
     * This and the next caption fix the size at 13 sp, while the other captions take their size
     * from the surrounding text style.
     */
    val computersCaption: @Composable RowScope.() -> Unit = @Composable {
        Text(fontSize = 13.sp, text = "Computers")
    }

    val settingsCaption: @Composable RowScope.() -> Unit = @Composable {
        Text(fontSize = 13.sp, text = "Settings")
    }

    val hideCaption: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Hide")
    }

    /**
     * This and the next value draw a glyph or icon in an explicit color rather than a plain
     * caption.
     */
    val closeGlyph: @Composable () -> Unit = @Composable {
        Text(text = "×", color = Ink, fontSize = 20.sp)
    }

    val sendGlyph: @Composable () -> Unit = @Composable {
        SendIcon(Accent)
    }

    val cancelCaption: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Cancel")
    }

    /**
     * Unlike most captions, this one sets its color to Ink explicitly instead of inheriting it.
     */
    val hotkeyNote: @Composable () -> Unit = @Composable {
        Text(text = "This runs on the connected computer.", color = Ink)
    }

    val saveCaption: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Save")
    }

    /**
     * Tinted with Danger, as removeCaption is, unlike the neutral captions.
     */
    val removeHotkeyCaption: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Remove", color = Danger)
    }

    val cancelHotkeyCaption: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Cancel")
    }

    val labelFieldLabel: @Composable () -> Unit = @Composable {
        Text(text = "Label")
    }

    val keyFieldLabel: @Composable () -> Unit = @Composable {
        Text(text = "Key")
    }

    val shortcutsCaption: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Shortcuts")
    }

    val groqKeyLabel: @Composable () -> Unit = @Composable {
        Text(text = "Groq API key")
    }

    val editCaption: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Edit")
    }

    val newHotkeyCaption: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "New hotkey")
    }

    val removeCaption: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Remove", color = Danger)
    }

    val newLineCaption: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "+ New line")
    }

    val doneCaption: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Done")
    }

    val backCaption: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Back")
    }
}
