/*
 * Checks what the app does with its transfer history: opening a received file, handling a file
 * deleted from disk, revealing the download folder, and removing entries one at a time or all at
 * once, with removals kept across a restart. Entries come from received(), which lets TestPeer
 * send small files to the app's port with acceptAll on. Each file's body is its own name, so a
 * test can compare the opened content with the name.
 */
package app.beam.share

import android.content.Intent
import android.provider.DocumentsContract
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageShadow::class])
class HistoryTest {
    private val app = App()
    private val peer = TestPeer("Ноутбук")

    @After fun close() { peer.close(); app.close() }

    /**
     * Each name goes in a separate send, so n names yield n history entries. The returned ids
     * follow the history's own order, which the removal test relies on when it drops ids[1].
     * Nothing is sent until the engine reports a non-zero port.
     */
    private fun received(vararg names: String): List<String> {
        app.call("set", "key" to "acceptAll", "value" to true)
        app.until { app.engine.port != 0 }
        for (name in names) peer.send(app.engine.port, mapOf(name to name.toByteArray()))
        app.until { app.state().list("history").size == names.size }
        return app.state().list("history").map { it.getString("id") }
    }

    @Test fun receivedFileOpensThroughTheFileProvider() {
        val (id) = received("отчёт.pdf")
        app.call("open", "id" to id)
        val opened = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("application/pdf", opened.type)
        // The file opens through the app's FileProvider authority, not as a raw path. Reading the
        // content Uri through the resolver gives back the body, which here is the name.
        assertEquals("app.beam.share.files", opened.data!!.authority)
        assertEquals("отчёт.pdf", app.activity.contentResolver.openInputStream(opened.data!!)!!.reader().readText())
    }

    @Test fun aDeletedFileCannotBeOpened() {
        val (id) = received("a.txt")
        // saved holds file paths. Deleting the first one keeps the entry but removes its file.
        File(app.state().list("history")[0].getJSONArray("saved").getString(0)).delete()
        app.call("open", "id" to id)
        assertEquals("Файл уже удалён или перемещён", app.state().getString("notice"))
    }

    @Test fun revealOpensTheFolder() {
        app.call("reveal")
        val opened = shadowOf(app.activity).nextStartedActivity
        assertEquals(DocumentsContract.Document.MIME_TYPE_DIR, opened.type)
        // The folder opens as a document directory whose id points at Beam inside the shared
        // Download directory on primary storage.
        assertEquals("primary:Download/Beam", DocumentsContract.getDocumentId(opened.data))
    }

    @Test fun entriesAreRemovedOneByOneOrAllAndStayRemovedAfterARestart() {
        val ids = received("a.txt", "b.txt", "c.txt")
        app.call("history.remove", "id" to ids[1])
        assertEquals(listOf(ids[0], ids[2]), app.state().list("history").map { it.getString("id") })
        // A new Engine reads the history file again, under the same identity.
        val me = app.engine.me.id
        app.close()
        App().use { again ->
            assertEquals(me, again.engine.me.id)
            assertEquals(listOf(ids[0], ids[2]), again.state().list("history").map { it.getString("id") })
            again.call("history.clear")
            assertEquals(0, again.state().list("history").size)
        }
    }
}
