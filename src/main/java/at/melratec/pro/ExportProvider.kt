/*
 * A read-only content provider that serves files already written to the export folder inside the
 * cache directory. file turns the URI's last path segment into a File only after checking the name
 * and that the file exists. openFile and query both go through file, so an invalid or missing name
 * throws IllegalArgumentException. Insert, update and delete all throw
 * UnsupportedOperationException.
 */
package at.melratec.pro

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns

import java.io.File

class ExportProvider : ContentProvider() {

    private fun file(uri: Uri): File {
        val name = uri.lastPathSegment ?: throw IllegalArgumentException("Datei fehlt")
        // Allows only letters, digits, dot, underscore and hyphen, 1 to 80 characters, with no
        // leading dot. So the name has no path separator, and names such as ".." are rejected.
        require(name.matches(Regex("[A-Za-z0-9._-]{1,80}")) && !name.startsWith(".")) { "Ungültiger Dateiname" }
        val result = File(File(context!!.cacheDir, "export"), name)
        require(result.isFile) { "Datei fehlt" }
        return result
    }

    override fun onCreate(): Boolean = true
    override fun getType(uri: Uri): String = WorkshopExport.mime(uri.lastPathSegment.orEmpty())
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        require(mode == "r") { "Nur lesen" }
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    }
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val result = file(uri)
        // With no projection the cursor reports display name and size. Any other requested column
        // comes back as null.
        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        return MatrixCursor(columns).apply {
            addRow(columns.map { when (it) {
                OpenableColumns.DISPLAY_NAME -> result.name
                OpenableColumns.SIZE -> result.length()
                else -> null
            } })
        }
    }
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = throw UnsupportedOperationException()
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = throw UnsupportedOperationException()
}
