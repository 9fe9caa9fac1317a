package services

import android.content.Intent
import java.util.concurrent.CompletableFuture

/** An intent being processed; [completion] is completed when processing ends. */
class MessagingIntentTask(val intent: Intent) {
    /**
     * A job id with no case of its own completes this with null and logs the intent's action.
     */
    val completion = CompletableFuture<Void?>()
}
