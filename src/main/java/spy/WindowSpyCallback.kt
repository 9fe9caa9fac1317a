package spy

import android.view.View
import io.sentry.android.replay.v_2

/** Id 4: the window manager's new view list, the spy's own with the [views] already shown added. */
class WindowSpyCallback(val id: Int, val payload: Any?) : (ArrayList<View>) -> ArrayList<View> {
    /**
     * Returns the spy's own list, not a copy, with the shown views appended.
     */
    override fun invoke(views: ArrayList<View>) = (payload as v_2).views.apply { addAll(views) }
}
