/*
 * Checks the TaskDispatcher jobs that drive SDK objects: storing the start uptime (8), calling
 * payload methods (9 and 10), unregistering the network callback (11) and clearing the breadcrumb
 * file (15). Logger writes through android.util.Log under the tag "Sentry", so Robolectric's
 * ShadowLog lets the tests read what each job logged.
 */
package app.dispatch

import android.net.ConnectivityManager
import android.os.SystemClock
import android.util.Log
import io.sentry.Logger
import io.sentry.SentryOptions
import io.sentry.android.core.NetworkBreadcrumbsIntegration
import io.sentry.android.core.a_2
import io.sentry.android.core.d_2
import io.sentry.android.core.q_2
import io.sentry.b0_2
import io.sentry.cache.PersistingScopeObserver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SdkJobsTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Only this tag is read, so log lines from other tags do not count.
     */
    private fun logs() = ShadowLog.getLogsForTag("Sentry")

    @Test
    fun job8StoresTheUptimeAndClearsTheFlag() {
        val state = a_2()
        // Job 8 is built from the state object and a b0_2 instead of from an id.
        TaskDispatcher(state, b0_2()).run()
        // Under Robolectric the uptime clock does not advance by itself, so the stored value must
        // equal the current uptime.
        assertEquals(SystemClock.uptimeMillis(), state.t)
        assertFalse(state.u.get())
    }

    @Test
    fun jobs9And10CallTheirPayloads() {
        val holder = d_2()
        TaskDispatcher(9, holder).run()
        // Job 9 reaches the nested object and calls n() once.
        assertEquals(1, holder.a.a.calls)
        val payload = q_2()
        TaskDispatcher(10, payload).run()
        // Job 10 calls a(null, true) once.
        assertEquals(listOf(null to true), payload.calls)
    }

    @Test
    fun job11UnregistersTheNetworkCallbackOnce() {
        val context = RuntimeEnvironment.getApplication()
        val manager = context.getSystemService(ConnectivityManager::class.java)
        val integration = NetworkBreadcrumbsIntegration(context, Logger())
        // The callback is registered first, so the shadow manager holds it and the test can see it
        // removed.
        integration.s = ConnectivityManager.NetworkCallback().also(manager::registerDefaultNetworkCallback)
        TaskDispatcher(11, integration).run()
        assertTrue(shadowOf(manager).networkCallbacks.isEmpty())
        assertNull(integration.s)
        // A successful removal logs exactly this one line.
        assertEquals(listOf("NetworkBreadcrumbsIntegration removed."), logs().map { it.msg })
        TaskDispatcher(11, integration).run()
        // On the second run s is already null, so the job neither unregisters nor logs.
        assertEquals(1, logs().size)
    }

    @Test
    fun job15ClearsTheBreadcrumbFileOrLogsTheError() {
        val options = SentryOptions().apply { cacheDirPath = tmp.root.path }
        // Job 15 reads the breadcrumb queue from breadcrumbs.json inside the scope cache folder.
        val file = File(tmp.newFolder(".scope-cache"), "breadcrumbs.json").apply { writeText("[1]") }
        TaskDispatcher(15, PersistingScopeObserver(options)).run()
        // Clearing truncates the file to zero bytes instead of deleting it.
        assertEquals(0, file.length())
        file.delete()
        // A directory in place of the file makes clearing fail. The job then logs one error
        // instead of throwing.
        file.mkdir()
        TaskDispatcher(15, PersistingScopeObserver(options)).run()
        val log = logs().single()
        assertEquals(Log.ERROR, log.type)
        assertTrue(log.msg.startsWith("Failed to clear breadcrumbs from file queue"))
    }
}
