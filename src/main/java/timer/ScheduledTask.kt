package timer

/**
 * A task a [Scheduler] runs once [delay] ms after it is scheduled. [run] gets isDisposed = true
 * instead when the task is cancelled or its scheduler disposed before then.
 */
abstract class ScheduledTask(val delay: Long) {
    abstract fun run(isDisposed: Boolean)
}
