package tasks

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.FontRequest
import android.provider.FontsContract.Columns
import services.FontMetadataRepo

/** Loads the font that [request] names from its provider and reports to [callback]. */
class FontRequestWorker(val context: Context, private val request: FontRequest, callback: Callback) {
    /**
     * finish clears callback under this lock; after job 1 it is null (FontJobsTest).
     */
    val lock = Any()
    var callback: Callback? = callback

    interface Callback {
        fun onTypefaceLoaded(repo: FontMetadataRepo)

        fun onTypefaceLoadFailed(throwable: Throwable)
    }

    /** A provider's answer: its result code and the file's uri. */
    class Font(val statusCode: Int, val fileId: Uri)

    /** Asks the provider for the font; throws when there is no provider or it answers no row. */
    fun fetchFonts(): Font {
        val uri = Uri.parse("content://" + request.providerAuthority)
        val query = arrayOf(Columns.FILE_ID, Columns.RESULT_CODE)
        /**
         * A null cursor or an empty one falls through to the throw.
         */
        context.contentResolver.query(uri, query, "query = ?", arrayOf(request.query), null)?.use {
            if (it.moveToFirst()) {
                val fileId = it.getLong(it.getColumnIndexOrThrow(Columns.FILE_ID))
                val fileUri = ContentUris.withAppendedId(Uri.withAppendedPath(uri, "file"), fileId)
                // Only the first row is read, and its result code is returned without a check.
                return Font(it.getInt(it.getColumnIndexOrThrow(Columns.RESULT_CODE)), fileUri)
            }
        }
        throw IllegalStateException("No font from provider ${request.providerAuthority}")
    }

    fun finish() {
        synchronized(lock) { callback = null }
    }
}
