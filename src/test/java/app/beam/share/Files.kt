/*
 * Another app's files for the tests: a content provider that answers the name and size queries
 * and opens the files, as a document provider does.
 */
package app.beam.share

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.nio.file.Files as NioFiles
import org.robolectric.Robolectric

class Files : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
            val file = File(folder, uri.lastPathSegment!!)
            addRow(arrayOf(file.name, file.length()))
        }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(folder, uri.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri) = "application/octet-stream"
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        val folder: File = NioFiles.createTempDirectory("shared").toFile()

        /** A file of another app, as a content Uri. */
        fun share(name: String, body: ByteArray): Uri {
            Robolectric.setupContentProvider(Files::class.java, "test.files")
            File(folder, name).writeBytes(body)
            return Uri.parse("content://test.files/$name")
        }
    }
}
