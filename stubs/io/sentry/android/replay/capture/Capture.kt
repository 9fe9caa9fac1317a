// Stand-in for the crash-reporting SDK's replay segment builder; the video encoder is not rebuilt,
// so size, frame rate and bit rate go unused.
package io.sentry.android.replay.capture

import io.sentry.ReplayRecording
import io.sentry.Scopes
import io.sentry.SentryOptions
import io.sentry.SentryReplayEvent
import io.sentry.SentryReplayEvent.ReplayType
import io.sentry.android.replay.ReplayCache
import io.sentry.protocol.SentryId
import java.util.Date

/**
 * Breadcrumbs and screenAtStart are ignored, unlike the SDK's segment builder.
 */
object i_2 {
    /** The segment's event and recording, or null when the cache holds no frame. */
    fun a(
        scopes: Scopes?, options: SentryOptions, duration: Long, timestamp: Date, replayId: SentryId, segmentId: Int,
        height: Int, width: Int, replayType: ReplayType, cache: ReplayCache, frameRate: Int, bitRate: Int,
        screenAtStart: String?, breadcrumbs: List<*>?, events: List<*>,
    ) = if (cache.s.isEmpty()) null else j_2(
        SentryReplayEvent(replayId, segmentId, timestamp, duration, replayType),
        ReplayRecording(events.toList()),
    )
}

class j_2(val a: SentryReplayEvent, val b: ReplayRecording)
