/*
 * Checks settings and small page bridge calls. Values set through set are kept and shown in
 * state(), copy and paste round-trip the clipboard, the page's theme colours the system bars, and
 * Back goes to the page before the app leaves. PageShadow records the scripts run on the page, and
 * its back field sets the page's reply to the Back check.
 */
package app.beam.share

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import androidx.core.view.WindowCompat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageShadow::class])
class SettingsTest {
    private val app = App()

    @After fun close() = app.close()

    @Test fun settingsAreKeptAndShown() {
        // Spaces around the name are trimmed.
        app.call("set", "key" to "name", "value" to "  Мой телефон  ")
        app.call("set", "key" to "accent", "value" to "#e91e63")
        app.call("set", "key" to "theme", "value" to "dark")
        for (key in listOf("visible", "autoTrusted")) app.call("set", "key" to key, "value" to false)
        for (key in listOf("acceptAll", "background")) app.call("set", "key" to key, "value" to true)
        val state = app.state()
        assertEquals("Мой телефон", state.getJSONObject("me").getString("name"))
        val settings = state.getJSONObject("settings")
        assertEquals("#e91e63", settings.getString("accent"))
        assertEquals("dark", settings.getString("theme"))
        assertEquals(listOf(false, false, true, true), listOf("visible", "autoTrusted", "acceptAll", "background").map(settings::getBoolean))
        // Only a literal true counts, and an empty name is ignored.
        app.call("set", "key" to "acceptAll", "value" to "true")
        app.call("set", "key" to "name", "value" to "   ")
        // The string "true" is not a literal true, so acceptAll goes back to false, and the blank
        // name leaves the old one in place.
        assertFalse(app.state().getJSONObject("settings").getBoolean("acceptAll"))
        assertEquals("Мой телефон", app.state().getJSONObject("me").getString("name"))
    }

    @Test fun copiedTextIsPasted() {
        app.call("copy", "text" to "код 1234")
        // paste returns the clipboard text as a JSON string, quotes included.
        assertEquals("\"код 1234\"", app.call("paste").value)
    }

    @Test fun pageThemeColoursTheSystemBars() {
        app.call("theme", "background" to "#fafafa", "dark" to false)
        // The colour is applied to the WebView's parent view.
        val root = app.web.parent as android.view.View
        assertEquals(Color.parseColor("#fafafa"), (root.background as ColorDrawable).color)
        // A light background (dark false) turns light status bars on, so the system draws dark
        // icons.
        assertTrue(WindowCompat.getInsetsController(app.activity.window, root).isAppearanceLightStatusBars)
        // A string that is not a colour makes the call fail with ok false.
        assertFalse(app.call("theme", "background" to "не цвет").ok)
    }

    @Test fun backIsHandledByThePageFirst() {
        // back sets the page's answer to the Back check. true means the page handled it, so the
        // task stays in front.
        PageShadow.back = "true"
        app.activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(PageShadow.scripts.last().contains("__beamBack"))
        assertFalse(shadowOf(app.activity).isTaskMovedToBack)
        PageShadow.back = "false"
        app.activity.onBackPressedDispatcher.onBackPressed()
        // false means the page did not handle Back, so the activity moves its task to the back.
        assertTrue(shadowOf(app.activity).isTaskMovedToBack)
    }
}
