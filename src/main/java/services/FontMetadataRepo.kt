package services

import android.content.Context
import android.graphics.Typeface
import android.net.ConnectivityManager
import io.sentry.Logger
import io.sentry.SentryLevel

/** A loaded emoji font: its [typeface] and the emoji [metadata] of its file. */
class FontMetadataRepo(val typeface: Typeface, val metadata: ByteArray) {
    companion object {
        /** The system's ConnectivityManager, or null after a log line. */
        fun getConnectivityManager(context: Context, logger: Logger): ConnectivityManager? =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: null.also { logger.log(SentryLevel.INFO, "ConnectivityManager is null and cannot be used.") }
    }
}
