/*
 * Checks that Store clamps sensitivity and scroll speed both on read and on write, and that it
 * trims the Groq key and keeps it.
 */
package com.calbetix.pad

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoreTest {
    @Test
    fun settingsStayWithinTheirBoundsEitherWay() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val store = Store(app)
        // Out-of-range values are written straight to the preferences file, past Store's setters,
        // so 5 reads back as 3 and 0.1 as 0.3.
        app.getSharedPreferences("remotecontrol_settings", 0).edit()
            .putFloat("sensitivity", 5f).putFloat("scroll_speed", 0.1f).commit()
        assertEquals(3f, store.sensitivity)
        assertEquals(0.3f, store.scrollSpeed)
        store.scrollSpeed = 50f
        assertEquals(10f, store.scrollSpeed)
        store.groqKey = "  gsk-1  "
        assertEquals("gsk-1", Store(app).groqKey)
    }
}
