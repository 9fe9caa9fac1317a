package mapping

import android.content.Context
import android.net.Uri
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.channels.FileChannel

object FontFiles {
    /** The file at [uri] mapped read-only, or null when it can't be opened. */
    fun open(context: Context, uri: Uri): ByteBuffer? = try {
        context.contentResolver.openFileDescriptor(uri, "r", null)?.use {
            // The mapped buffer stays valid after the channel and descriptor are closed.
            FileInputStream(it.fileDescriptor).channel.use { channel ->
                channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size())
            }
        }
    } catch (e: Exception) {
        // Every exception, not only IOException, gives null, as does a null descriptor.
        null
    }
}
