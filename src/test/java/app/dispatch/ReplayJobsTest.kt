/*
 * Checks TaskDispatcher's replay jobs against an in-memory Scopes that keeps every captured
 * replay. Job 12 restores a replay left in the cache folder by an earlier run. Job 13 fills a
 * window spy's view list. Job 14 copies the screen into a ScreenshotRecorder. sendPersistedReplay
 * sets up the cache layout that job 12 reads, runs the job and checks that unrelated replay
 * folders are removed.
 */
package app.dispatch

import android.app.Activity
import android.graphics.Bitmap
import android.os.Looper
import io.sentry.Scopes
import io.sentry.SentryOptions
import io.sentry.android.replay.D_2
import io.sentry.android.replay.ReplayIntegration
import io.sentry.android.replay.ScreenshotRecorder
import io.sentry.android.replay.ScreenshotRecorderCallback
import io.sentry.android.replay.n_2
import io.sentry.android.replay.v_2
import io.sentry.rrweb.RRWebEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
class ReplayJobsTest {
    @get:Rule
    val tmp = TemporaryFolder()
    /**
     * A 32-character id, used both in replay.json and in the folder name, so cleanupReplays keeps
     * this folder.
     */
    private val id = "a".repeat(32)
    private val scopes = Scopes()

    /**
     * Leaves a replay of the previous run with frames at 5000, 1000 and 3000 ms and a segment file
     * whose last line was cut off while written, and another replay.
     */
    private fun sendPersistedReplay(segmentId: Int): File {
        // The scope cache names the previous replay by its id, written as a JSON string.
        File(tmp.newFolder(".scope-cache"), "replay.json").writeText("\"$id\"")
        val dir = tmp.newFolder("replay_$id")
        // The frames are named by millis and created out of order. The l_2 filter adds them as
        // frames, and the job is expected to sort them by time.
        listOf(5000, 1000, 3000).forEach { File(dir, "$it.jpg").createNewFile() }
        // The final `replay.screen` line has no `=`. It is the line cut off while being written,
        // and the job must still read the earlier keys.
        File(dir, ".ongoing_segment").writeText(
            "config.height=100\nconfig.width=50\nconfig.frame-rate=10\nconfig.bit-rate=1000\n" +
                "segment.id=$segmentId\nsegment.timestamp=2026-01-01T00:00:00Z\nreplay.type=BUFFER\n" +
                "replay.recording={\"payload\":[{\"timestamp\":9,\"data\":\"a=b\"},{\"timestamp\":4}]}\nreplay.screen"
        )
        // This folder name lacks the id, so cleanupReplays deletes it.
        tmp.newFolder("replay_other")
        TaskDispatcher(12, ReplayIntegration(SentryOptions().apply { cacheDirPath = tmp.root.path }, scopes)).run()
        assertFalse(File(tmp.root, "replay_other").exists())
        return dir
    }

    @Test
    fun job12SendsTheBufferedSegmentOfThePreviousRun() {
        val dir = sendPersistedReplay(3)
        // Exactly one replay must be captured.
        val (event, hint) = scopes.replays.single()
        assertEquals(0, event.segmentId)
        // The replay starts at the earliest frame, 1000 ms, even though that frame was created
        // second.
        assertEquals(1000L, event.timestamp.time)
        // 4100 is the span from the 1000 ms frame to the 5000 ms frame plus 100 ms, one frame at
        // frame-rate 10.
        assertEquals(4100L, event.duration)
        assertTrue(hint.type is n_2)
        // The events were stored as 9 then 4, and the job sorts them by timestamp.
        assertEquals(listOf(4L, 9L), hint.f!!.payload!!.map { (it as RRWebEvent).timestamp })
        // The folder of the replay that was sent is kept.
        assertTrue(dir.exists())
    }

    @Test
    fun job12DeletesAReplayWithIncorrectSegmentValues() {
        // With segment.id=-1 the whole replay folder is deleted and nothing is captured.
        assertFalse(sendPersistedReplay(-1).exists())
        assertTrue(scopes.replays.isEmpty())
    }

    @Test
    fun job13PutsLaterWindowsInTheSpysList() {
        val first = Robolectric.buildActivity(Activity::class.java).setup().get()
        // A spy whose m flag is already set must gain no views.
        val closed = v_2().apply { m.set(true) }
        TaskDispatcher(13, closed).run()
        val spy = v_2()
        TaskDispatcher(13, spy).run()
        // This activity opens after the spy was installed, so its decor view reaches the spy
        // through the window manager's list.
        val later = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The first view was already shown when the spy was installed, and it comes first, ahead
        // of the later one.
        assertEquals(listOf(first.window.decorView, later.window.decorView), spy.views)
        assertTrue(closed.views.isEmpty())
    }

    @Test
    fun job14CapturesOrRepeatsTheScreenUnlessPaused() {
        val root = Robolectric.buildActivity(Activity::class.java).setup().get().window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val recorder = ScreenshotRecorder(SentryOptions(), ScreenshotRecorderCallback(), WeakReference(root), bitmap)
        // Setting l marks the content as changed, which calls for a fresh pixel copy.
        recorder.l.set(true)
        TaskDispatcher(14, D_2(recorder)).run()
        // The copy's callback runs on the recorder's main-looper handler, so nothing arrives until
        // the looper idles.
        assertTrue(recorder.e.bitmaps.isEmpty())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(bitmap), recorder.e.bitmaps)
        assertTrue(recorder.n.get())
        // A successful copy sets n and clears l.
        assertFalse(recorder.l.get())
        TaskDispatcher(14, D_2(recorder)).run()
        // With l cleared the job hands over a bitmap again at once, without idling the looper.
        assertEquals(2, recorder.e.bitmaps.size)
        // Clearing m stops capture, so even with l set and the looper idled no bitmap is added.
        recorder.m.set(false)
        recorder.l.set(true)
        TaskDispatcher(14, D_2(recorder)).run()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, recorder.e.bitmaps.size)
    }
}
