/*
 * Checks the TaskDispatcher jobs whose payloads are small app objects. These jobs post a timeout
 * message, hand a callback to its listener, drain a task queue, stop the process lifecycle, reach
 * the Flutter engine and a controller, and write a breadcrumb queue. Unknown ids complete a
 * messaging intent and log it. The tests that use a Looper idle Robolectric's main looper so
 * posted messages get handled.
 */
package app.dispatch

import activity.ActivityLoadedCallback
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import embedding.FlutterEmojiHolder
import fonts.FontHost
import io.flutter.embedding.engine.FlutterJNI
import io.flutter.plugin.platform.o_2
import jobs.QueuedTask
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import queue.ResuscitationQueueManager
import service.ServiceHandle
import services.MessagingIntentTask
import storage.BreadcrumbQueueWriter

@RunWith(RobolectricTestRunner::class)
class SimpleJobsTest {
    @Test
    fun job0TimesOutTheWaiterOnItsLooper() {
        val waiter = TimeoutWaiter(Looper.getMainLooper())
        // Job 0 posts message 1 to the waiter, so timedOut becomes true only after the looper
        // idles.
        TaskDispatcher(0, waiter).run()
        assertFalse(waiter.timedOut)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(waiter.timedOut)
    }

    @Test
    fun job3HandsTheCallbackToItsListener() {
        var received: ActivityLoadedCallback? = null
        val callback = ActivityLoadedCallback { received = it }
        TaskDispatcher(3, callback).run()
        assertSame(callback, received)
    }

    @Test
    fun job4RunsQueuedTasksUntilOneSetsTheCurrentTask() {
        val manager = ResuscitationQueueManager()
        val ran = ArrayList<String>()
        // Each queued task runs in order and is removed once it has run.
        manager.queue += QueuedTask { ran += "a" }
        // Setting currentTask stops the draining. Task "c" stays queued and never runs.
        manager.queue += QueuedTask { ran += "b"; manager.currentTask = manager.queue[0] }
        val last = QueuedTask { ran += "c" }
        manager.queue += last
        TaskDispatcher(4, manager).run()
        assertEquals(listOf("a", "b"), ran)
        assertEquals(listOf(last), manager.queue)
    }

    @Test
    fun job5StopsOnlyWhenNoActivityIsStarted() {
        // With no started activity and stopSent false, job 5 sends ON_STOP. The registry then
        // moves to CREATED and stopSent becomes true.
        val stopped = ProcessLifecycleOwner().apply { pauseSent = false; stopSent = false }
        TaskDispatcher(5, stopped).run()
        assertEquals(Lifecycle.State.CREATED, stopped.registry.currentState)
        assertTrue(stopped.stopSent)
        // One started activity makes job 5 do nothing: the state stays STARTED, which the test
        // sets, and stopSent stays false.
        val started = ProcessLifecycleOwner().apply { startedCounter = 1; stopSent = false }
        TaskDispatcher(5, started).run()
        assertEquals(Lifecycle.State.STARTED, started.registry.currentState)
        assertFalse(started.stopSent)
    }

    @Test
    fun jobs6And7ReachTheEngine() {
        val engine = FlutterJNI()
        // Job 6 goes from the holder to the FontHost and prefetches its engine's default font
        // manager.
        TaskDispatcher(6, FlutterEmojiHolder(FontHost(engine))).run()
        assertTrue(engine.fontManagerPrefetched)
        val controller = o_2()
        // Job 7 calls the controller's i(false) exactly once.
        TaskDispatcher(7, controller).run()
        assertEquals(listOf(false), controller.values)
    }

    @Test
    fun job16OnlyChecksThePayloadType() {
        TaskDispatcher(16, ServiceHandle()).run()
        // Any payload other than a ServiceHandle fails the cast.
        assertThrows(ClassCastException::class.java) { TaskDispatcher(16, Any()).run() }
    }

    @Test
    fun job17StoresEveryEntryFollowedByTheSeparator() {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("crumbs", Context.MODE_PRIVATE)
        val writer = BreadcrumbQueueWriter(prefs, "queue", ";")
        TaskDispatcher(17, writer).run()
        // An empty queue is still written, as an empty string instead of leaving the key unset.
        assertEquals("", prefs.getString("queue", null))
        writer.queue += listOf("a", "b")
        TaskDispatcher(17, writer).run()
        // Each entry is followed by the separator, including the last.
        assertEquals("a;b;", prefs.getString("queue", null))
    }

    @Test
    fun otherIdsFinishTheTimedOutIntent() {
        val task = MessagingIntentTask(Intent("app.SEND"))
        // Any id without its own case, such as 99, treats the payload as a MessagingIntentTask.
        // The job completes it with null and logs the intent's action.
        TaskDispatcher(99, task).run()
        assertTrue(task.completion.isDone)
        assertNull(task.completion.get())
        assertTrue(ShadowLog.getLogs().any { it.msg == "Service took too long to process intent: app.SEND finishing." })
    }
}
