// Stand-in for the crash-reporting SDK's session replay (io.sentry.android.replay).
package io.sentry.android.replay

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.View
import io.sentry.SentryOptions
import io.sentry.SentryReplayEvent.ReplayType
import io.sentry.Scopes
import io.sentry.protocol.SentryId
import java.io.File
import java.lang.ref.WeakReference
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean

/** The window manager's global instance and its `mViews` field, by reflection. */
object B_2 {
    private val global by lazy { Class.forName("android.view.WindowManagerGlobal") }
    val b = lazy { global.getMethod("getInstance").invoke(null) }
    val c = lazy { global.getDeclaredField("mViews").apply { isAccessible = true } }
}

/** The window spy: [m] closed, [views] the root views it sees. */
class v_2 {
    val m = AtomicBoolean()
    val views = ArrayList<View>()
}

class D_2(var t: ScreenshotRecorder?)

class MainLooperHandler {
    val handler = Handler(Looper.getMainLooper())
}

/** Keeps each screenshot it is handed. */
class ScreenshotRecorderCallback {
    val bitmaps = ArrayList<Bitmap>()

    fun k(bitmap: Bitmap) {
        bitmaps += bitmap
    }
}

/** [l] content changed, [m] capturing, [n] last capture successful. */
class ScreenshotRecorder(val b: SentryOptions, val e: ScreenshotRecorderCallback, val f: WeakReference<View>?, val i: Bitmap) {
    val c = MainLooperHandler()
    val l = AtomicBoolean()
    val m = AtomicBoolean(true)
    val n = AtomicBoolean()
}

class ReplayFrame(val a: File, val b: Long)

class ReplayCache(private val options: SentryOptions, private val replayId: SentryId) {
    val s = ArrayList<ReplayFrame>()

    fun d() = options.cacheDirPath?.let { File(it, "replay_$replayId").apply { mkdirs() } }
}

class ReplayIntegration(val options: SentryOptions, val q: Scopes?) {
    /** Deletes every `replay_*` folder in the cache folder but the one whose name holds [id]. */
    fun cleanupReplays(id: String) {
        File(options.cacheDirPath ?: return).listFiles()?.forEach {
            if (it.name.startsWith("replay_") && (id.isBlank() || id !in it.name)) it.deleteRecursively()
        }
    }
}

/** [a] width, [b] height, [d] scale, [e] frame rate, [f] bit rate. */
class ScreenshotRecorderConfig(val a: Int, val b: Int, val c: Float, val d: Float, val e: Int, val f: Int)

/** The last segment: config, cache, start, segment id, duration, type, screen at start, events. */
class e(
    val a: ScreenshotRecorderConfig,
    val b: ReplayCache,
    val c: Date,
    val d: Int,
    val e: Long,
    val f: ReplayType,
    val g: String?,
    val h: List<Any?>,
)

/** Hint type of a replay from the previous run. */
class n_2
