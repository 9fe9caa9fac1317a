/*
 * Checks TaskDispatcher's jobs 1 and 2, which fetch an emoji font through a content provider, read
 * its emoji metadata and report to a FontRequestWorker.Callback. Each test builds a worker through
 * worker(), which writes two small OpenType files from font() and registers the provider that
 * serves them. The private Callback turns whichever callback fires into a future, so a test can
 * block on the outcome. It also records the thread of a successful load.
 */
package app.dispatch

import android.provider.FontRequest
import executor.TaskRunner
import fontprovider.FontProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import services.FontMetadataRepo
import startup.EmojiInitTask
import tasks.FontRequestWorker
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class FontJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Both font files hold these bytes, but only emoji.ttf tags them `Emji`, so only that file
     * yields metadata.
     */
    private val metadata = byteArrayOf(7, 8, 9)

    /**
     * Records only the first outcome, because a CompletableFuture ignores any later complete call.
     */
    private class Callback : FontRequestWorker.Callback {
        // Holds either a FontMetadataRepo or the Throwable, and get() blocks until one arrives.
        val result = CompletableFuture<Any>()
        var thread: Thread? = null

        override fun onTypefaceLoaded(repo: FontMetadataRepo) {
            thread = Thread.currentThread()
            result.complete(repo)
        }

        override fun onTypefaceLoadFailed(throwable: Throwable) {
            result.complete(throwable)
        }
    }

    /** An OpenType file holding one `meta` table with one data map tagged [tag]. */
    private fun font(tag: String): ByteArray {
        // The meta table has a 16-byte header whose fourth int is the map count (1), then one
        // 12-byte map: tag, data offset 28 (16 + 12) and length. MetadataRepos reads these at
        // meta+12, meta+16, entry+4 and entry+8.
        val meta = ByteBuffer.allocate(28 + metadata.size).putInt(1).putInt(0).putInt(0).putInt(1)
            .put(tag.toByteArray()).putInt(28).putInt(metadata.size).put(metadata).array()
        // A 12-byte sfnt header with numTables 1 at offset 4, then one 16-byte table record:
        // `meta`, checksum 0, offset 28 (12 + 16), length. MetadataRepos reads the offset at
        // table+8.
        return ByteBuffer.allocate(28 + meta.size).putInt(0x00010000).putShort(1).putShort(16).putInt(0)
            .put("meta".toByteArray()).putInt(0).putInt(28).putInt(meta.size).put(meta).array()
    }

    /**
     * The provider numbers files by sorted name, so emoji.ttf is id 0 and plain.ttf is id 1. Any
     * other query gets index -1 and a not-found result code.
     */
    private fun worker(query: String, callback: Callback): FontRequestWorker {
        File(context.filesDir, "fonts").mkdirs()
        File(context.filesDir, "fonts/emoji.ttf").writeBytes(font("Emji"))
        File(context.filesDir, "fonts/plain.ttf").writeBytes(font("none"))
        // The authority must match the first argument of the FontRequest, because fetchFonts
        // builds its content URI from providerAuthority.
        Robolectric.setupContentProvider(FontProvider::class.java, "fonts.test")
        return FontRequestWorker(context, FontRequest("fonts.test", "fontprovider", query, emptyList()), callback)
    }

    @Test
    fun job1LoadsTheEmojiFontAndItsMetadata() {
        val callback = Callback()
        val worker = worker("emoji.ttf", callback)
        // Job 1 runs on the calling thread, so the callback has already fired when run() returns.
        TaskDispatcher(1, worker).run()
        assertArrayEquals(metadata, (callback.result.get() as FontMetadataRepo).metadata)
        // A null callback afterwards shows that the worker's finish() was called once loading
        // ended.
        assertNull(worker.callback)
    }

    @Test
    fun job1ReportsAMissingFontOrMetadata() {
        val missing = Callback()
        TaskDispatcher(1, worker("missing.ttf", missing)).run()
        // RESULT_CODE_FONT_NOT_FOUND is 1, and the job puts that code into its failure message.
        assertEquals("fetchFonts result is not OK. (1)", (missing.result.get() as Throwable).message)
        val plain = Callback()
        TaskDispatcher(1, worker("plain.ttf", plain)).run()
        // plain.ttf has a meta table, but its only map is tagged `none`, so the record search for
        // `Emji` finds nothing.
        assertEquals("Font has no emoji metadata", (plain.result.get() as Throwable).message)
    }

    @Test
    fun job2LoadsTheFontOnTheRunnersThread() {
        val callback = Callback()
        val runner = TaskRunner()
        // Job 2 hands the work to the runner, so the wait has a timeout instead of expecting the
        // result at once.
        TaskDispatcher(2, EmojiInitTask(runner, worker("emoji.ttf", callback))).run()
        assertArrayEquals(metadata, (callback.result.get(10, TimeUnit.SECONDS) as FontMetadataRepo).metadata)
        // The runner has a single thread, so a task submitted now runs on the same thread that
        // delivered the font.
        assertSame(CompletableFuture.supplyAsync({ Thread.currentThread() }, runner).get(), callback.thread)
    }
}
