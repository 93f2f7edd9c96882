package com.calbetix.pad

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest : PadTestBase() {
    /**
     * Opens the sheet, then, if a page title is given, scrolls it into view and opens that page.
     */
    private fun open(page: String? = null) {
        rule.onNodeWithText("Settings").performClick()
        page?.let { rule.onNodeWithText(it).performScrollTo().performClick() }
    }

    @Test
    fun settingsTakeEffectAtOnceAndOutliveARestart() {
        pair()
        open()
        rule.onNodeWithTag("sensitivity").performSemanticsAction(SemanticsActions.SetProgress) { it(2f) }
        // 20 is past the scroll-speed cap, so after the restart it reads back as 10, the bound
        // StoreTest also checks.
        rule.onNodeWithTag("scroll").performSemanticsAction(SemanticsActions.SetProgress) { it(20f) }
        rule.onNodeWithTag("words").performClick()
        rule.onNodeWithText("Groq API key").performTextReplacement("gsk-test")
        rule.onNodeWithText("Done").performScrollTo().performClick()
        rule.onNodeWithText("Controls").performClick()
        rule.onNodeWithText("Refresh").performClick()
        // Evdev code 19 is R, so the Refresh control reached the computer as a key press.
        expect("key 19 R down")
        scenario.close()
        launch()
        awaitText("Live")
        assertEquals(2f, model.sensitivity.value, 0.01f)
        assertEquals(10f, model.scrollSpeed.value, 0.01f)
        assertEquals("gsk-test", model.groqKey())
        rule.onNodeWithText("Refresh").assertExists()
    }

    @Test
    fun forgettingFromTheSheetReturnsToTheComputersWithoutIt() {
        pair()
        // Remove confirms the forget. The computer list then shows without Desk, and the model's
        // list is empty.
        open("Forget this computer")
        rule.onNodeWithText("Remove").performClick()
        awaitText("Computers")
        rule.onNodeWithText("Desk").assertDoesNotExist()
        assertEquals(emptyList<Computer>(), model.computers.value)
    }

    @Test
    fun hidingAndDraggingFacesChangesTheGrid() {
        pair()
        open("Shortcuts")
        rule.onNodeWithTag("shown:grid:refresh").performScrollTo().performClick()
        val first = model.buttons.value.first().id
        // Twelve moves of 10 dp drag the first face's handle 120 dp down, and the assert expects
        // that face to land at index 2.
        rule.onNodeWithTag("drag:grid:0").performScrollTo().performTouchInput {
            down(center)
            repeat(12) { moveBy(Offset(0f, 10f * density)) }
            up()
        }
        rule.waitForIdle()
        assertEquals(first, model.buttons.value[2].id)
        rule.onNodeWithText("Done").performScrollTo().performClick()
        rule.onNodeWithText("Controls").performClick()
        rule.onNodeWithTag("face:refresh").assertDoesNotExist()
        rule.onNodeWithTag("face:back").assertExists()
    }

    @Test
    fun aSavedHotkeyJoinsTheGridAndAnUnreadableKeyIsRefused() {
        pair()
        open("Shortcuts")
        rule.onNodeWithText("New hotkey").performScrollTo().performClick()
        rule.onNodeWithText("Label").performScrollTo().performTextReplacement("Copy line")
        // Hyper is not a modifier HotkeyBook.chord reads, so Save shows the note and stores no
        // hotkey.
        rule.onNodeWithText("Key").performScrollTo().performTextReplacement("Ctrl+Hyper+K")
        rule.onNodeWithText("Save").performScrollTo().performClick()
        rule.onNodeWithText("That is not a key the pad knows.").performScrollTo()
        assertEquals(emptyList<Hotkey>(), model.hotkeys.value)
        rule.onNodeWithText("Cancel").performScrollTo().performClick()
        rule.onNodeWithText("New hotkey").performScrollTo().performClick()
        rule.onNodeWithText("Label").performScrollTo().performTextReplacement("Copy line")
        rule.onNodeWithText("Key").performScrollTo().performTextReplacement("Ctrl+Shift+K")
        rule.onNodeWithText("Save").performScrollTo().performClick()
        rule.onNodeWithText("Done").performScrollTo().performClick()
        rule.onNodeWithText("Controls").performClick()
        rule.onNodeWithText("Copy line").performClick()
        // The saved hotkey presses its modifiers in order, Ctrl 29 then Shift 42, then K 37.
        expect("key 29 Ctrl down", "key 42 Shift down", "key 37 K down")
    }
}
