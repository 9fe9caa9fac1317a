package metadata

import java.io.File
import java.io.IOException
import java.nio.ByteBuffer

object MetadataRepos {
    private const val META = 0x6d657461 // "meta"
    private const val EMJI = 0x456d6a69 // "Emji"

    /** The emoji metadata of an OpenType font: the data of the `Emji` entry of its `meta` table. */
    fun create(font: ByteBuffer): ByteArray {
        // The table directory starts at byte 12 with 16-byte records; the table count is the
        // unsigned short at byte 4.
        val table = record(font, 12, font.getShort(4).toInt() and 0xffff, 16, META)
            ?: throw IOException("Font has no meta table")
        // The offset field sits at +8 of a table record.
        val meta = font.getInt(table + 8)
        // Data maps start at +16 of meta, 12 bytes each: tag, data offset, length. A negative
        // count gives an empty range and so no match.
        val entry = record(font, meta + 16, font.getInt(meta + 12), 12, EMJI)
            ?: throw IOException("Font has no emoji metadata")
        val data = ByteArray(font.getInt(entry + 8))
        // The data offset counts from the meta table's start, e.g. 28 + 28 = 56 in FontJobsTest;
        // duplicate leaves font's position untouched.
        font.duplicate().apply { position(meta + font.getInt(entry + 4)) }.get(data)
        return data
    }

    /** Where the first of [count] records of [size] bytes from [start] that is tagged [tag] starts. */
    private fun record(font: ByteBuffer, start: Int, count: Int, size: Int, tag: Int) =
        (start until start + count * size step size).firstOrNull { font.getInt(it) == tag }

    /** Deletes [dir] with all it holds; null does nothing. */
    fun deleteRecursively(dir: File?) {
        dir?.deleteRecursively()
    }
}
