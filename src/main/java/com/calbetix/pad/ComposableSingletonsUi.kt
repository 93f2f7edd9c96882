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

// Fixed composable content lambdas shared by the screens in Ui.kt.
object ComposableSingletonsUi {
    /**
     * With no receiver, this suits a slot like a text field label rather than a button body.
     */
    val `lambda-1`: @Composable () -> Unit = @Composable {
        Text(text = "Computer address")
    }

    val `lambda-2`: @Composable () -> Unit = @Composable {
        Text(text = "Port")
    }

    val `lambda-3`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Connect")
    }

    val `lambda-4`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Use another computer")
    }

    /**
     * This and the next caption fix the size at 13 sp, while the other captions take their size
     * from the surrounding text style.
     */
    val `lambda-5`: @Composable RowScope.() -> Unit = @Composable {
        Text(fontSize = 13.sp, text = "Computers")
    }

    val `lambda-6`: @Composable RowScope.() -> Unit = @Composable {
        Text(fontSize = 13.sp, text = "Settings")
    }

    val `lambda-7`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Hide")
    }

    /**
     * This and the next value draw a glyph or icon in an explicit color rather than a plain
     * caption.
     */
    val `lambda-8`: @Composable () -> Unit = @Composable {
        Text(text = "×", color = Ink, fontSize = 20.sp)
    }

    val `lambda-9`: @Composable () -> Unit = @Composable {
        SendIcon(Accent)
    }

    val `lambda-10`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Cancel")
    }

    /**
     * Unlike most captions, this one sets its color to Ink explicitly instead of inheriting it.
     */
    val `lambda-11`: @Composable () -> Unit = @Composable {
        Text(text = "This runs on the connected computer.", color = Ink)
    }

    val `lambda-12`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Save")
    }

    /**
     * Tinted with Danger, as lambda-21 is, unlike the neutral captions.
     */
    val `lambda-13`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Remove", color = Danger)
    }

    val `lambda-14`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Cancel")
    }

    val `lambda-15`: @Composable () -> Unit = @Composable {
        Text(text = "Label")
    }

    val `lambda-16`: @Composable () -> Unit = @Composable {
        Text(text = "Key")
    }

    val `lambda-17`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Shortcuts")
    }

    val `lambda-18`: @Composable () -> Unit = @Composable {
        Text(text = "Groq API key")
    }

    val `lambda-19`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Edit")
    }

    val `lambda-20`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "New hotkey")
    }

    val `lambda-21`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Remove", color = Danger)
    }

    val `lambda-22`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "+ New line")
    }

    val `lambda-23`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Done")
    }

    val `lambda-24`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Back")
    }
}
