/*
 * Holds queued tasks; setting currentTask stops job 4 from running more.
 */
package queue

import jobs.QueuedTask

class ResuscitationQueueManager {
    val queue = ArrayList<QueuedTask>()
    var currentTask: QueuedTask? = null
}
