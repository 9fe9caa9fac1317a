package executor

import java.util.concurrent.Executor
import java.util.concurrent.Executors

/** Runs its tasks in order on one background thread. */
class TaskRunner : Executor by Executors.newSingleThreadExecutor()
