// Stand-in for the crash-reporting SDK's view and hint helpers.
package android.support.v4.media.session

import android.view.View
import android.view.Window
import io.sentry.Hint

object a_2 {
    fun e(type: Any) = Hint(type)

    /** The window of a root (decor) view, read from its `mWindow` field; null for any other view. */
    fun k(view: View) = try {
        view.javaClass.getDeclaredField("mWindow").apply { isAccessible = true }[view] as Window?
    } catch (e: ReflectiveOperationException) {
        null
    }
}
