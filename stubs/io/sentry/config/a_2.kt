// Stand-in for the crash-reporting SDK's date helpers.
package io.sentry.config

import java.time.Instant
import java.util.Date

object a_2 {
    fun r(iso8601: String): Date = Date.from(Instant.parse(iso8601))

    fun q(millis: Long) = Date(millis)
}
