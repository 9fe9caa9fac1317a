package typeface

import android.content.Context
import android.graphics.Typeface
import tasks.FontRequestWorker.Font

object TypefaceHelper {
    val impl = Impl()

    class Impl {
        /** The Typeface of the first font's file, or null when there is none or it can't be read. */
        fun createTypeface(context: Context, fonts: Array<Font>, style: Int): Typeface? {
            // Only the first font is used; an empty array gives null.
            val font = fonts.firstOrNull() ?: return null
            return context.contentResolver.openFileDescriptor(font.fileId, "r", null)?.use {
                // The descriptor is closed once the typeface is built; style is applied to the
                // built typeface.
                Typeface.Builder(it.fileDescriptor).build()?.let { typeface -> Typeface.create(typeface, style) }
            }
        }
    }
}
