package tasks

import android.view.PixelCopy
import android.view.View
import android.view.Window
import io.sentry.android.replay.ScreenshotRecorder

/** Id 4: copies [window] into the recorder's bitmap and hands it to the recorder's callback. */
class ScreenshotTask(val recorder: ScreenshotRecorder, val window: Window, val root: View, val id: Int) : Runnable {
    override fun run() {
        // The result arrives later on the recorder's main-looper handler, not inside run();
        // recorder.i is the target every time.
        PixelCopy.request(window, recorder.i, { result ->
            if (result == PixelCopy.SUCCESS) {
                recorder.e.k(recorder.i)
                recorder.n.set(true)
                recorder.l.set(false)
            } else {
                // On failure l stays set and no bitmap is handed on.
                recorder.n.set(false)
            }
        }, recorder.c.handler)
    }
}
