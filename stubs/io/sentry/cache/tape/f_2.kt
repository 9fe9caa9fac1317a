// Stand-in for the crash-reporting SDK's breadcrumb file queue: one file.
package io.sentry.cache.tape

import java.io.File

class f_2(private val file: File) {
    /** Empties the file; throws an IOException when it can't be written. */
    fun clear() = file.writeBytes(ByteArray(0))
}
