/*
 * Checks how files and text reach the selection: picked through the document picker, shared in
 * from another app at launch or by a new intent, or shared as text that is forwarded to the page.
 * Files.share provides content Uris for the test files, and names() reads the file names from the
 * state's files array. app is nullable so that close() shuts only an App that a test actually
 * built.
 */
package app.beam.share

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageShadow::class])
class SelectionTest {
    private var app: App? = null

    @After fun close() { app?.close() }

    private fun names(state: JSONObject) = state.getJSONArray("files").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("name") } }

    @Test fun pickedFilesAreSelectedThenRemovedAndCleared() {
        val app = App().also { app = it }
        val a = Files.share("a.txt", "12345".toByteArray())
        val b = Files.share("b.jpg", ByteArray(10))
        app.call("pick", "kind" to "media")
        val asked = shadowOf(app.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.intent.action)
        // kind media limits the picker to image and video types.
        assertEquals(listOf("image/*", "video/*"), asked.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
        // The two Uris come back as ClipData items, the way a multi-select picker returns them.
        val result = Intent().apply { clipData = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)) } }
        shadowOf(app.activity).receiveResult(asked.intent, Activity.RESULT_OK, result)
        // preparing is true right after the result and false once both files are listed.
        assertTrue(app.state().getBoolean("preparing"))
        app.until { names(app.state()).size == 2 }
        val state = app.state()
        assertEquals(listOf("a.txt", "b.jpg"), names(state))
        // 5 is the byte count of 12345, read through the content provider.
        assertEquals(5, state.getJSONArray("files").getJSONObject(0).getLong("size"))
        assertEquals(false, state.getBoolean("preparing"))
        // remove takes an index into the current list.
        app.call("remove", "index" to 0)
        assertEquals(listOf("b.jpg"), names(app.state()))
        app.call("clear")
        assertEquals(emptyList<String>(), names(app.state()))
    }

    @Test fun sharesFromOtherAppsAreSelected() {
        val one = Files.share("one.pdf", ByteArray(3))
        val app = App(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, one).setType("*/*")).also { app = it }
        app.until { names(app.state()) == listOf("one.pdf") }
        val more = arrayListOf(Files.share("two.txt", ByteArray(1)), Files.share("three.txt", ByteArray(2)))
        // A later SEND_MULTIPLE adds to the file already selected, giving three rather than
        // replacing it.
        app.controller.newIntent(Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, more))
        app.until { names(app.state()).size == 3 }
    }

    @Test fun sharedTextGoesToTheMessageField() {
        val app = App(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "ссылка \"тут\"").setType("text/plain")).also { app = it }
        // The text reaches the page through window.__beam as a JSON string literal with its quotes
        // escaped. The guard skips the call when __beam is not defined.
        app.until { PageShadow.scripts.contains("window.__beam && window.__beam(\"compose\", \"ссылка \\\"тут\\\"\")") }
    }
}
