/*
 * Pairs a one-thread runner with the font worker that job 2 runs there.
 */
package startup

import executor.TaskRunner
import tasks.FontRequestWorker

class EmojiInitTask(val executor: TaskRunner, val worker: FontRequestWorker)
