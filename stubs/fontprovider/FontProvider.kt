// Stand-in for a downloadable-fonts provider app: serves the files under its filesDir/fonts/,
// each named by a query; a file's id is its place among them, sorted by name.
package fontprovider

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.FontsContract.Columns
import java.io.File

class FontProvider : ContentProvider() {
    private val dir get() = File(context!!.filesDir, "fonts")

    private fun names() = dir.list().orEmpty().sorted()

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(arrayOf(Columns.FILE_ID, Columns.RESULT_CODE)).apply {
            val id = names().indexOf(args?.firstOrNull())
            addRow(arrayOf(id, if (id < 0) Columns.RESULT_CODE_FONT_NOT_FOUND else Columns.RESULT_CODE_OK))
        }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(dir, names()[uri.lastPathSegment!!.toInt()]), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
