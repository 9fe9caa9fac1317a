package callback

import app.dispatch.TaskDispatcher
import startup.EmojiInitTask

/** [Runnable] that picks a start-up task by [id]: 8 loads the emoji font of an [EmojiInitTask]. */
class InitCallback(val id: Int, val payload: Any?) : Runnable {
    override fun run() {
        // Any other id does nothing; for 8, a payload that is not an EmojiInitTask makes the cast
        // throw.
        when (id) {
            8 -> TaskDispatcher(1, (payload as EmojiInitTask).worker).run()
        }
    }
}
