// Stand-in for the crash-reporting SDK's core types (io.sentry): only the members the project calls.
package io.sentry

import android.util.Log
import io.sentry.android.replay.ReplayCache
import io.sentry.android.replay.ReplayFrame
import io.sentry.cache.PersistingScopeObserver
import io.sentry.protocol.SentryId
import io.sentry.rrweb.RRWebEvent
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.io.File
import java.io.FilenameFilter
import java.io.Reader
import java.util.Date

enum class SentryLevel(val priority: Int) { DEBUG(Log.DEBUG), INFO(Log.INFO), WARNING(Log.WARN), ERROR(Log.ERROR) }

/** Writes to android.util.Log under the tag "Sentry". */
class Logger {
    fun log(level: SentryLevel, message: String, vararg args: Any?) {
        Log.println(level.priority, "Sentry", message.format(*args))
    }

    fun log(level: SentryLevel, message: String, throwable: Throwable?) {
        Log.println(level.priority, "Sentry", message + "\n" + Log.getStackTraceString(throwable))
    }
}

/** Reads a String, a List or a [ReplayRecording] (`{"payload":[{"timestamp":…},…]}`) from JSON. */
class Serializer {
    fun <T> deserialize(reader: Reader, clazz: Class<T>): T? {
        val value = JSONTokener(reader.readText()).nextValue()
        return clazz.cast(
            when {
                clazz == ReplayRecording::class.java -> ReplayRecording(
                    list((value as JSONObject).getJSONArray("payload")).map { RRWebEvent((it as JSONObject).getLong("timestamp")) }
                )
                value is JSONArray -> list(value)
                else -> value
            }
        )
    }

    private fun list(array: JSONArray) = List(array.length()) { array.get(it) }
}

class SentryOptions {
    var cacheDirPath: String? = null
    val logger = Logger()
    val serializer = Serializer()

    /** The observer that persists the scope under [cacheDirPath]; none without a cache folder. */
    fun findPersistingScopeObserver() = cacheDirPath?.let { PersistingScopeObserver(this) }
}

class SentryReplayEvent(
    val replayId: SentryId,
    val segmentId: Int,
    val timestamp: Date,
    val duration: Long,
    val replayType: ReplayType,
) {
    enum class ReplayType { SESSION, BUFFER }
}

class ReplayRecording(val payload: List<Any?>?)

class Hint(val type: Any) {
    var f: ReplayRecording? = null
}

/** The server is not rebuilt: captured replays are kept in [replays]. */
class Scopes {
    val replays = ArrayList<Pair<SentryReplayEvent, Hint>>()

    fun captureReplay(event: SentryReplayEvent, hint: Hint) {
        replays += event to hint
    }
}

class b0_2

/** Filter 1: adds each `<millis>.jpg` file as a frame of [cache] and lists nothing. */
class l_2(val id: Int, private val cache: ReplayCache) : FilenameFilter {
    override fun accept(dir: File, name: String): Boolean {
        val millis = name.removeSuffix(".jpg").toLongOrNull()
        if (name.endsWith(".jpg") && millis != null) cache.s += ReplayFrame(File(dir, name), millis)
        return false
    }
}
