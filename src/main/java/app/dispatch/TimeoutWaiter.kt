package app.dispatch

import android.os.Handler
import android.os.Looper
import android.os.Message

/** Waits on [looper]; message 1 means the wait timed out. */
class TimeoutWaiter(looper: Looper) : Handler(looper) {
    var timedOut = false

    override fun handleMessage(msg: Message) {
        // Any other message id is ignored, and timedOut is never cleared once set.
        if (msg.what == 1) timedOut = true
    }
}
