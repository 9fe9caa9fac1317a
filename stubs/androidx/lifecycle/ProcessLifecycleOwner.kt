// Stand-in for androidx.lifecycle's process owner and registry (AARs whose fields are private),
// on the real Lifecycle of lifecycle-common.
package androidx.lifecycle

class LifecycleRegistry {
    var currentState = Lifecycle.State.INITIALIZED

    /**
     * Unlike androidx's LifecycleRegistry, notifies no observers.
     */
    fun handleLifecycleEvent(event: Lifecycle.Event) {
        currentState = event.targetState
    }
}

class ProcessLifecycleOwner {
    val registry = LifecycleRegistry()
    var resumedCounter = 0
    var startedCounter = 0
    var pauseSent = true
    var stopSent = true
}
