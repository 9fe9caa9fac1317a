package activity

/**
 * TaskDispatcher job 3 calls dispatchThis, so the listener receives this same instance
 * (SimpleJobsTest).
 */
class ActivityLoadedCallback(private val listener: (ActivityLoadedCallback) -> Unit) {
    /** Hands this callback to its listener. */
    fun dispatchThis() = listener(this)
}
