/*
 * Wraps one Runnable for the resuscitation manager's list of tasks.
 */
package jobs

class QueuedTask(val task: Runnable)
