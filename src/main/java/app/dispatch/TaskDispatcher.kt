/*
 * Packs many unrelated background jobs into one Runnable: the constructors record an integer id
 * and an untyped payload, and run() switches on the id, casts the payload to the type that job
 * expects and performs it. The jobs cover emoji font loading, lifecycle pause and stop dispatch,
 * queued-task draining, breadcrumb persistence, network-callback teardown, replay restoration and
 * sending, window view-list interception and screenshot capture. The payload holds all the state a
 * job reads or changes, so whoever builds a dispatcher must pair each id with the matching payload
 * type; a mismatch throws ClassCastException only when run() executes. Any id outside 0 through 17
 * falls through to the messaging timeout job.
 */
package app.dispatch

import activity.ActivityLoadedCallback
import android.graphics.Typeface
import android.os.SystemClock
import android.os.Trace
import android.provider.FontsContract.Columns
import android.util.Log
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import callback.InitCallback
import comparators.ReplayComparator
import embedding.FlutterEmojiHolder
import fonts.FontHost
import io.flutter.plugin.platform.o_2
import io.sentry.ReplayRecording
import io.sentry.SentryLevel
import io.sentry.SentryReplayEvent.ReplayType
import io.sentry.android.core.NetworkBreadcrumbsIntegration
import io.sentry.android.core.d_2
import io.sentry.android.core.q_2
import io.sentry.android.replay.B_2
import io.sentry.android.replay.D_2
import io.sentry.android.replay.ReplayCache
import io.sentry.android.replay.ReplayIntegration
import io.sentry.android.replay.ScreenshotRecorderConfig
import io.sentry.android.replay.v_2
import io.sentry.b0_2
import io.sentry.cache.PersistingScopeObserver
import io.sentry.protocol.SentryId
import mapping.FontFiles
import metadata.MetadataRepos
import queue.ResuscitationQueueManager
import service.ServiceHandle
import services.FontMetadataRepo
import services.MessagingIntentTask
import spy.WindowSpyCallback
import startup.EmojiInitTask
import storage.BreadcrumbQueueWriter
import tasks.FontRequestWorker
import tasks.ScreenshotTask
import typeface.TypefaceHelper
import java.io.File
import java.io.IOException
import java.io.StringReader
import java.util.LinkedList

/** [Runnable] that picks one of several tasks by [id] and runs it on [payload]. */
class TaskDispatcher(val id: Int, val payload: Any?) : Runnable {

    /** Creates task 8; the second argument is not used. */
    constructor(state: io.sentry.android.core.a_2, ignored: b0_2) : this(8, state)

    // id 17 · writes the queue, joined by the separator, to shared preferences
    private fun saveBreadcrumbQueue() {
        val writer = payload as BreadcrumbQueueWriter
        val queue = writer.queue
        // Every read of the queue and the save below happen under the queue's own monitor, so code
        // that also locks the queue cannot change it mid-iteration or between building the string
        // and storing it.
        synchronized(queue) {
            var breadcrumbsString = ""
            for (breadcrumb in queue) {
                // Each entry is followed by the separator, so the stored string ends with one; for
                // entries A and B with separator ";" it becomes "A;B;".
                breadcrumbsString += "${breadcrumb}${writer.separator}"
            }
            // commit() writes synchronously and blocks this thread, still inside the queue lock,
            // until the preferences are saved.
            writer.prefs.edit().putString(writer.key, breadcrumbsString).commit()
        }
    }

    // id 11 · unregisters the network callback of NetworkBreadcrumbsIntegration
    private fun stopNetworkBreadcrumbs() {
        val integration = payload as NetworkBreadcrumbsIntegration
        // Holding the lock in p across the check, the unregister and the final clear makes
        // teardown atomic with respect to any other code that locks p.
        synchronized(integration.p) {
            if (integration.s != null) {
                val context = integration.m
                val logger = integration.o
                val networkCallback = integration.s
                // With no manager, unregistering is skipped, yet the removal is still logged and s
                // is still cleared below.
                val manager = FontMetadataRepo.getConnectivityManager(context, logger)
                if (manager != null) {
                    try {
                        // Failures such as a callback that is not registered are caught and logged
                        // as warnings, so teardown always reaches the clear.
                        manager.unregisterNetworkCallback(networkCallback)
                    } catch (e: Throwable) {
                        logger.log(SentryLevel.WARNING, "unregisterNetworkCallback failed", e)
                    }
                }
                integration.o.log(SentryLevel.DEBUG, "NetworkBreadcrumbsIntegration removed.")
            }
            // Runs even when s was already null, so a second call finds nothing to remove and logs
            // nothing.
            integration.s = null
        }
    }

    // id 12 · restores and sends the replay segment left over from the previous run
    private fun autoSendPersistedReplay() {
        val integration = payload as ReplayIntegration
        val options = integration.options
        val persistingScopeObserver = options.findPersistingScopeObserver()
        if (persistingScopeObserver == null) {
            // Every early exit calls cleanupReplays with an empty id, while the path that reaches
            // the end passes the id read from replay.json.
            integration.cleanupReplays("")
            return
        }
        val replayIdStr = persistingScopeObserver.read(options, "replay.json", String::class.java)
        if (replayIdStr == null) {
            integration.cleanupReplays("")
            return
        }
        val replayId = SentryId(replayIdStr)
        // An id equal to EMPTY_ID is handled the same way as a missing one.
        if (replayId == SentryId.EMPTY_ID) {
            integration.cleanupReplays("")
            return
        }
        val cacheDir = run {
            val dir = options.cacheDirPath
            if (!dir.isNullOrEmpty()) {
                // mkdirs creates the folder replay_<id> when it is absent, before the segment file
                // inside it is looked up.
                File(dir, "replay_$replayId").also { it.mkdirs() }
            } else {
                options.logger.log(
                    SentryLevel.WARNING,
                    "SentryOptions.cacheDirPath is not set, session replay is no-op"
                )
                null
            }
        }
        val segmentFile = File(cacheDir, ".ongoing_segment")
        val segmentMetadata: io.sentry.android.replay.e?
        if (!segmentFile.exists()) {
            options.logger.log(SentryLevel.DEBUG, "No ongoing segment found for replay: %s", replayId)
            MetadataRepos.deleteRecursively(cacheDir)
            segmentMetadata = null
        } else {
            // each line of the segment file is "key=value"
            val segmentValues = LinkedHashMap<String, String>()
            segmentFile.forEachLine { line ->
                val parts = line.split("=", limit = 2)
                // A line with no "=" (one cut off while written) is skipped; a value that itself
                // holds "=" is kept whole, and a repeated key keeps its last value.
                if (parts.size == 2) segmentValues[parts[0]] = parts[1]
            }
            // Any missing or non-numeric value becomes null here, and a single null among the
            // required fields rejects the whole segment below.
            val height = segmentValues["config.height"]?.toIntOrNull()
            val width = segmentValues["config.width"]?.toIntOrNull()
            val frameRate = segmentValues["config.frame-rate"]?.toIntOrNull()
            val bitRate = segmentValues["config.bit-rate"]?.toIntOrNull()
            val segmentIdValue = segmentValues["segment.id"]?.toIntOrNull()
            val timestamp = try {
                io.sentry.config.a_2.r(segmentValues["segment.timestamp"] ?: "")
            } catch (e: Throwable) {
                null
            }
            val replayType = try {
                ReplayType.valueOf(segmentValues["replay.type"] ?: "")
            } catch (e: Throwable) {
                null
            }
            // A segment.id of -1 is rejected like a missing value; every rejection deletes the
            // replay folder and ends in cleanup.
            if (height != null && width != null && frameRate != null && bitRate != null &&
                segmentIdValue != null && segmentIdValue != -1 && timestamp != null && replayType != null
            ) {
                // Width and height are taken from the file as stored, and both scale factors are
                // fixed at 1.0.
                val recorderConfig = ScreenshotRecorderConfig(width, height, 1.0f, 1.0f, frameRate, bitRate)
                val cache = ReplayCache(options, replayId)
                val replayCacheDir = cache.d()
                // The array returned by listFiles is not kept; the frames used next are read from
                // cache.s afterwards.
                replayCacheDir?.listFiles(io.sentry.l_2(1, cache))
                val frames = cache.s
                if (frames.isNotEmpty()) {
                    if (frames.size > 1) {
                        frames.sortWith(ReplayComparator(2))
                    }
                    // A session replay keeps its stored segment number while any other type
                    // restarts at 0; a stored 3 gives 3 for SESSION and 0 for BUFFER.
                    val segmentId = if (replayType == ReplayType.SESSION) segmentIdValue else 0
                    // buffer replays start at their first frame
                    val segmentTimestamp = if (replayType != ReplayType.SESSION) {
                        io.sentry.config.a_2.q(frames.first().b)
                    } else {
                        timestamp
                    }
                    // The span runs from the segment start to the last frame plus one frame
                    // interval; with frameRate 2, a start at 10000 and a last frame b of 14000 it
                    // is 14000 - 10000 + 500 = 4500. Integer division makes the interval 0 for
                    // frame rates above 1000.
                    val duration = frames.last().b - segmentTimestamp.time + 1000 / frameRate
                    val recordingJson = segmentValues["replay.recording"]
                    val events: List<Any?> = if (recordingJson != null) {
                        // The recorded events are stored as serialized JSON under
                        // replay.recording; a null result or a null payload yields an empty list.
                        val recording = options.serializer.deserialize(
                            StringReader(recordingJson),
                            ReplayRecording::class.java
                        )
                        recording?.payload?.let { LinkedList<Any?>(it) } ?: emptyList()
                    } else {
                        emptyList()
                    }
                    val screenAtStart = segmentValues["replay.screen-at-start"]
                    val sortedEvents = events.sortedWith(ReplayComparator(3))
                    segmentMetadata = io.sentry.android.replay.e(
                        recorderConfig, cache, segmentTimestamp, segmentId, duration,
                        replayType, screenAtStart, sortedEvents
                    )
                } else {
                    options.logger.log(
                        SentryLevel.DEBUG,
                        "No frames found for replay: %s, deleting the replay",
                        replayId
                    )
                    MetadataRepos.deleteRecursively(cacheDir)
                    segmentMetadata = null
                }
            } else {
                options.logger.log(
                    SentryLevel.DEBUG,
                    "Incorrect segment values found for replay: %s, deleting the replay",
                    replayId
                )
                MetadataRepos.deleteRecursively(cacheDir)
                segmentMetadata = null
            }
        }
        if (segmentMetadata == null) {
            integration.cleanupReplays("")
            return
        }
        // Breadcrumbs persisted from the previous run are handed to the replay; read returns null
        // when none can be read.
        val breadcrumbs = persistingScopeObserver.read(options, "breadcrumbs.json", List::class.java)
        val config = segmentMetadata.a
        val task = io.sentry.android.replay.capture.i_2.a(
            integration.q,
            options,
            segmentMetadata.e,
            segmentMetadata.c,
            replayId,
            segmentMetadata.d,
            config.b,
            config.a,
            segmentMetadata.f,
            segmentMetadata.b,
            config.e,
            config.f,
            segmentMetadata.g,
            breadcrumbs,
            LinkedList(segmentMetadata.h),
        )
        // Only a result of type j_2 is sent, and only when scopes is not null; in every other case
        // nothing is captured, yet the cache is still cleaned up with the restored id.
        if (task is io.sentry.android.replay.capture.j_2) {
            val hint = android.support.v4.media.session.a_2.e(io.sentry.android.replay.n_2())
            val scopes = integration.q
            if (scopes != null) {
                hint.f = task.b
                scopes.captureReplay(task.a, hint)
            }
        }
        integration.cleanupReplays(replayIdStr)
    }

    // id 13 · swaps the window manager's view list through reflection
    private fun installWindowSpy() {
        val spy = payload as v_2
        // Once the flag in m is set, the view list is left as it is.
        if (spy.m.get()) return
        val modifyFunction = WindowSpyCallback(4, spy)
        try {
            // Both the window manager instance and the views field come from lazy values; if
            // either is null the swap is skipped without logging.
            val windowManagerInstance = B_2.b.value
            if (windowManagerInstance != null) {
                val viewsField = B_2.c.value
                if (viewsField != null) {
                    @Suppress("UNCHECKED_CAST")
                    val currentViews = viewsField[windowManagerInstance] as ArrayList<View>
                    // The field is replaced with whatever WindowSpyCallback returns for the
                    // current list, so from then on the window manager works with that returned
                    // list.
                    viewsField.set(windowManagerInstance, modifyFunction.invoke(currentViews))
                }
            }
        } catch (e: Throwable) {
            // Any reflection or cast failure is only logged, and the field keeps the list it held
            // before.
            Log.w("WindowManagerSpy", e)
        }
    }

    // id 14 · takes a screenshot of the root view, or repeats the last frame
    private fun captureScreenshot() {
        val holder = payload as D_2
        // With no recorder, nothing is captured and nothing is logged.
        val recorder = holder.t ?: return
        if (!recorder.m.get()) {
            recorder.b.logger.log(SentryLevel.DEBUG, "ScreenshotRecorder is paused, not capturing screenshot")
            return
        }
        // The pause check in m comes first, so a paused recorder never repeats frames; otherwise,
        // when l is false and n is true, e.k is called with i and no new capture is taken.
        if (!recorder.l.get() && recorder.n.get()) {
            recorder.b.logger.log(SentryLevel.DEBUG, "Content hasn't changed, repeating last known frame")
            recorder.e.k(recorder.i)
            return
        }
        val root = recorder.f?.get()
        // A root view that is hidden, detached from its reference or zero in either dimension
        // cannot be drawn, so capturing stops here.
        if (root == null || root.width <= 0 || root.height <= 0 || !root.isShown) {
            recorder.b.logger.log(SentryLevel.DEBUG, "Root view is invalid, not capturing screenshot")
            return
        }
        val window = android.support.v4.media.session.a_2.k(root)
        if (window == null) {
            recorder.b.logger.log(SentryLevel.DEBUG, "Window is invalid, not capturing screenshot")
        } else {
            val screenshotTask = ScreenshotTask(recorder, window, root, 4)
            // The capture itself runs on the handler's thread; this method only schedules it.
            recorder.c.handler.post(screenshotTask)
        }
    }

    override fun run() {
        when (id) {
            // id 0 · sends message 1 to the handler
            0 -> {
                val waiter = payload as TimeoutWaiter
                waiter.sendEmptyMessage(1)
            }

            // id 1 · loads the emoji font and reports the result to the callback
            1 -> {
                val worker = payload as FontRequestWorker
                // A null callback ends the job under the lock before any font fetch starts.
                synchronized(worker.lock) {
                    if (worker.callback == null) return
                }
                try {
                    val result = worker.fetchFonts() // may throw
                    // An unavailable font still fails the check below; first the thread waits
                    // until the lock is free.
                    if (result.statusCode == Columns.RESULT_CODE_FONT_UNAVAILABLE) {
                        // waits until the lock is free
                        synchronized(worker.lock) { }
                    }
                    // Any status other than OK, including unavailable, becomes a RuntimeException
                    // that the catch below reports to the callback as a failure.
                    if (result.statusCode != Columns.RESULT_CODE_OK) {
                        throw RuntimeException("fetchFonts result is not OK. (${result.statusCode})")
                    }
                    // Each beginSection is paired with an endSection in a finally block, so trace
                    // sections stay balanced even when creating the typeface, the file or the
                    // metadata throws.
                    Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                    val fontMetadataRepo = try {
                        val typefaceResult =
                            TypefaceHelper.impl.createTypeface(worker.context, arrayOf(result), Typeface.NORMAL)
                        val file = FontFiles.open(worker.context, result.fileId)
                        if (file == null || typefaceResult == null) {
                            throw RuntimeException("Unable to open file.")
                        }
                        Trace.beginSection("EmojiCompat.MetadataRepo.create")
                        try {
                            val emojiMetadataRepo = MetadataRepos.create(file)
                            FontMetadataRepo(typefaceResult, emojiMetadataRepo)
                        } finally {
                            Trace.endSection()
                        }
                    } finally {
                        Trace.endSection()
                    }
                    // The callback is read again under the lock because it is nullable and may
                    // have been cleared while the font loaded; then no one is notified, but finish
                    // still runs.
                    synchronized(worker.lock) {
                        worker.callback?.onTypefaceLoaded(fontMetadataRepo)
                    }
                    worker.finish()
                } catch (e: Throwable) {
                    synchronized(worker.lock) {
                        worker.callback?.onTypefaceLoadFailed(e)
                    }
                    worker.finish()
                }
            }

            // id 2 · hands task 8 of InitCallback to the task's executor
            2 -> {
                val task = payload as EmojiInitTask
                // The initialization runs on the task's executor, not on the thread running this
                // dispatcher.
                val dispatcher = InitCallback(8, task)
                task.executor.execute(dispatcher)
            }

            3 -> {
                val callback = payload as ActivityLoadedCallback
                callback.dispatchThis()
            }

            // id 4 · runs queued tasks while nothing else is running
            4 -> {
                val manager = payload as ResuscitationQueueManager
                // The loop stops as soon as currentTask becomes non-null, so a queued task that
                // sets it leaves the rest waiting. The head is removed only after run returns; if
                // run throws, the task stays at the front.
                while (manager.queue.isNotEmpty() && manager.currentTask == null) {
                    val queuedTask = manager.queue[0]
                    queuedTask.task.run()
                    manager.queue.removeAt(0)
                }
            }

            // id 5 · ProcessLifecycleOwner: dispatches ON_PAUSE / ON_STOP when needed
            5 -> {
                val owner = payload as ProcessLifecycleOwner
                val registry = owner.registry
                // Pause is sent only when no activity is resumed, and stop also needs pauseSent,
                // so ON_STOP never precedes ON_PAUSE; resumed 0 with started 1 sends only
                // ON_PAUSE, while resumed 0 with started 0 sends both in that order.
                if (owner.resumedCounter == 0) {
                    owner.pauseSent = true
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
                }
                if (owner.startedCounter == 0 && owner.pauseSent) {
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
                    owner.stopSent = true
                }
            }

            // id 6 · prefetches the default font manager
            6 -> {
                val holder = payload as FlutterEmojiHolder
                val emojiSource = holder.emojiSource as FontHost
                emojiSource.fontManager.prefetchDefaultFontManager()
            }

            7 -> {
                val controller = payload as o_2
                controller.i(false)
            }

            // id 8 · stores the current uptime and clears the flag
            8 -> {
                val state = payload as io.sentry.android.core.a_2
                // uptimeMillis stops during deep sleep, so t can only be compared with other
                // uptime readings; u is cleared only after t is written.
                state.t = SystemClock.uptimeMillis()
                state.u.set(false)
            }

            9 -> {
                val holder = payload as d_2
                holder.a.a.n()
            }

            10 -> {
                payload as q_2
                payload.a(null, true)
            }

            // id 15 · clears the breadcrumbs file queue
            15 -> {
                val observer = payload as PersistingScopeObserver
                try {
                    // Only IOException is caught and logged; any other exception propagates out of
                    // run.
                    observer.b.a().clear()
                } catch (e: IOException) {
                    observer.a.logger.log(SentryLevel.ERROR, "Failed to clear breadcrumbs from file queue", e)
                }
            }

            // id 16 · only checks the payload type
            16 -> {
                payload as ServiceHandle
            }

            17 -> saveBreadcrumbQueue()

            11 -> stopNetworkBreadcrumbs()

            12 -> autoSendPersistedReplay()

            13 -> installWindowSpy()

            14 -> captureScreenshot()

            // any other id · the service timed out processing the intent
            else -> {
                val messagingIntentTask = payload as MessagingIntentTask
                Log.w("FirebaseMessaging", "Service took too long to process intent: ${messagingIntentTask.intent.action} finishing.")
                // Completing with null ends the wait on this intent even though processing did not
                // finish.
                messagingIntentTask.completion.complete(null)
            }
        }
    }
}
