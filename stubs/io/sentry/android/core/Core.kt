// Stand-in for the crash-reporting SDK's Android integrations (io.sentry.android.core).
package io.sentry.android.core

import android.content.Context
import android.net.ConnectivityManager
import io.sentry.Logger
import java.util.concurrent.atomic.AtomicBoolean

/** App start state: [t] the stored uptime, [u] the pending flag. */
class a_2 {
    var t = 0L
    val u = AtomicBoolean(true)
}

class d_2 {
    val a = A()

    class A {
        val a = B()
    }

    /** Counts the calls of [n]. */
    class B {
        var calls = 0

        fun n() {
            calls++
        }
    }
}

/** Keeps each call of [a]. */
class q_2 {
    val calls = ArrayList<Pair<Any?, Boolean>>()

    fun a(value: Any?, flag: Boolean) {
        calls += value to flag
    }
}

class NetworkBreadcrumbsIntegration(val m: Context, val o: Logger) {
    val p = Any()
    var s: ConnectivityManager.NetworkCallback? = null
}
