// Stand-in for the crash-reporting SDK's recorded replay event.
package io.sentry.rrweb

open class RRWebEvent(val timestamp: Long)
