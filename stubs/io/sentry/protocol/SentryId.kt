// Stand-in for the crash-reporting SDK's event and replay id.
package io.sentry.protocol

data class SentryId(private val value: String) {
    override fun toString() = value

    companion object {
        @JvmField
        val EMPTY_ID = SentryId("0".repeat(32))
    }
}
