/*
 * Another app's files for the tests: the start's Folder provider, over a folder of the tests' own.
 */
package app.beam.share

import android.net.Uri
import java.io.File
import java.nio.file.Files as NioFiles
import org.robolectric.Robolectric

object Files {
    private val folder: File = NioFiles.createTempDirectory("shared").toFile()

    /** A file of another app, as a content Uri. */
    fun share(name: String, body: ByteArray): Uri {
        Folder.root = folder
        Robolectric.setupContentProvider(Folder::class.java, "test.files")
        File(folder, name).writeBytes(body)
        return Uri.parse("content://test.files/$name")
    }
}
