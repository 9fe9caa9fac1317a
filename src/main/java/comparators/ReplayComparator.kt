package comparators

import io.sentry.android.replay.ReplayFrame
import io.sentry.rrweb.RRWebEvent

/** Orders by timestamp: replay frames for [id] 2, recording events for 3. */
class ReplayComparator(val id: Int) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?) = timestamp(a).compareTo(timestamp(b))

    /**
     * Every id but 2 reads an RRWebEvent; a null or wrongly typed item makes the cast throw.
     */
    private fun timestamp(item: Any?) = if (id == 2) (item as ReplayFrame).b else (item as RRWebEvent).timestamp
}
